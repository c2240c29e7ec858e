/*
 * Draws a fixed-height bar of four equal columns, each holding a line-art icon and a monospace
 * label, and reports taps on a column through OnTab. onSizeChanged calls fitText, which picks a
 * text size and caches each label's width in tw. onDraw reads those widths to center each group,
 * so labels are only placed correctly after a size pass. While the view is attached, the blink
 * runnable flips cursorOn once a second and redraws the active pill's cursor. The highlighted
 * column comes only from setActive; a tap just notifies the listener.
 */
package com.norveto.lumen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bottom tab bar: no borders, no boxes. Monochrome line-art icons,
 * mono labels, and a blinking block cursor.
 * The active tab is a solid green pill with black icon + text.
 */
public class DockView extends View {

    /**
     * Receives the column index (0 to 3) of a completed tap; it does not change the highlighted
     * column by itself.
     */
    public interface OnTab { void onTab(int which); }

    static final int INK    = 0xFF000000;
    static final int DIM    = 0xFF2B7A4C;
    static final int LINE   = 0xFF0F5A2C;   // whisper divider
    static final int GREEN  = 0xFF00FF66;

    /**
     * Display density, used to turn every dp-style constant below into pixels.
     */
    final float density;
    OnTab listener;
    /**
     * Labels in column order; this index is shared by icon, tw, active and the listener callback.
     */
    final String[] cmds = { "home", "subs", "find", "library" };

    final Paint ink  = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint txt  = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Index of the highlighted column; down is the column of the current ACTION_DOWN, or -1 when
     * no press is in progress.
     */
    int active = 0;
    int down = -1;

    // icon metrics (px); gap between icon and text — no border, icon hugs label
    float iconS, gap, curW, curGap, padX;
    boolean cursorOn = true;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Pixel width of each label at the fitted text size, filled by fitText and read by onDraw.
     */
    final float[] tw = new float[4];

    // 1 Hz blinking block cursor
    final Runnable blink = new Runnable() {
        // Reposts itself, so the cycle runs from onAttachedToWindow until onDetachedFromWindow
        // removes it.
        @Override public void run() {
            cursorOn = !cursorOn;
            invalidate();
            ui.postDelayed(this, 1000);
        }
    };

    public DockView(Context c) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        iconS  = 15 * density;
        gap    = 5 * density;
        curW   = 5 * density;   // chunky block cursor
        curGap = 4 * density;
        padX   = 6 * density;

        // monochrome line-art icons
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);

        // labels: pure monospace via the system bold-mono typeface
        txt.setTextAlign(Paint.Align.LEFT);
        txt.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        txt.setLetterSpacing(0.02f);

        fill.setStyle(Paint.Style.FILL);
    }

    public void setOnTab(OnTab l) { listener = l; }

    /**
     * Repeating the current index returns early, so the cursor phase is only reset on a real
     * change.
     */
    public void setActive(int which) {
        if (which == active) return;
        active = which;
        cursorOn = true;                   // reset blink so it never looks frozen
        invalidate();
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        // Height is always 72 dp whatever the height spec says; width takes the size the parent
        // offers.
        setMeasuredDimension(w, (int) (72 * density)); // fixed short height
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        fitText(w);
    }

    /** Auto-shrink label size so all four commands fit their column at any
     *  density. Icons keep scale; only text defends the row. */
    void fitText(int width) {
        // Tries at most 8 sizes, starting at 12 dp and stepping down 0.4 dp, and stops at the
        // first where the widest label plus icon, gaps, cursor and both pill paddings fits a
        // column with 4 dp to spare. At density 1 those fixed parts add 41 px, so on a 360 px
        // width (90 px columns, 86 usable) the widest label may take 45 px. If all 8 tries fail,
        // the size ends at 8.8 dp, which is set without being measured against the column.
        float colW = width / 4f;
        float sz = 12 * density;
        for (int i = 0; i < 8; i++) {
            txt.setTextSize(sz);
            float maxLab = 0;
            for (String s : cmds) maxLab = Math.max(maxLab, txt.measureText(s));
            float part = iconS + gap + maxLab + curGap + curW + padX * 2;
            if (part <= colW - 4 * density) break;
            sz -= 0.4f * density;
        }
        txt.setTextSize(sz);
        // Widths are measured at the final size, which is the size onDraw uses.
        for (int i = 0; i < 4; i++) tw[i] = txt.measureText(cmds[i]);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ui.postDelayed(blink, 1000);
    }

    @Override protected void onDetachedFromWindow() {
        ui.removeCallbacks(blink);
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas g) {
        float w = getWidth(), h = getHeight(), cy = h / 2f;
        float colW = w / 4f;

        // opaque bar background + a whisper top divider so it measures as a dock
        fill.setColor(0xFF020604);
        g.drawRect(0, 0, w, h, fill);
        fill.setColor(LINE);
        g.drawRect(0, 0, w, Math.max(1f, 1.2f * density), fill);

        // tiny green "play" chevron hugging the left wall as the bar's anchor
        float cvx = 7 * density, cvh = 5.5f * density;
        ink.setColor(GREEN);
        ink.setStrokeWidth(2f * density);
        Path chev = new Path();
        chev.moveTo(cvx, cy - cvh);
        chev.lineTo(cvx + cvh * 0.85f, cy);
        chev.lineTo(cvx, cy + cvh);
        g.drawPath(chev, ink);

        Paint.FontMetrics fm = txt.getFontMetrics();
        // Ascent is negative, so subtracting the mean of ascent and descent puts the middle of the
        // glyphs on cy.
        float baseline = cy - (fm.ascent + fm.descent) / 2f;

        for (int i = 0; i < 4; i++) {
            boolean on = (i == active);
            // Only the active group reserves room for the cursor, so inactive labels center
            // without that extra gap.
            float groupW = iconS + gap + tw[i] + (on ? (curGap + curW) : 0);
            // first command nudges right so it clears the chevron anchor
            float leadPad = (i == 0) ? (14 * density) : 0;
            float cellW = colW - leadPad;
            // Centers the group in what is left of the cell. Example: colW 90, leadPad 14 and
            // groupW 50 give x0 = 0 + 14 + (76 - 50) / 2 = 27.
            float x0 = i * colW + leadPad + (cellW - groupW) / 2f;   // center cell

            if (on) {
                fill.setColor(GREEN);
                // The pill reaches padX past the group on each side and spans 14 dp above and
                // below the center line.
                RectF bg = new RectF(x0 - padX, cy - 14 * density,
                                     x0 + groupW + padX, cy + 14 * density);
                g.drawRoundRect(bg, 3 * density, 3 * density, fill);
            }

            int ic = on ? INK : DIM;
            ink.setColor(ic);
            ink.setStrokeWidth((on ? 2.2f : 1.8f) * density);
            // The icon's 24-unit box is scaled by iconS / 24 so it spans iconS pixels, with its
            // top at cy - iconS / 2; icon sets the stroke width again after scaling.
            icon(g, i, x0, cy - iconS / 2f, iconS / 24f, on ? 2.2f : 1.8f);

            txt.setColor(ic);
            g.drawText(cmds[i], x0 + iconS + gap, baseline, txt);

            // The cursor is drawn only on the active column and only during the on half of each
            // blink.
            if (on && cursorOn) {
                float cx = x0 + iconS + gap + tw[i] + curGap;
                fill.setColor(INK);
                // chunky block cursor: a solid block inside the pill
                g.drawRect(cx, cy - 6 * density, cx + curW, cy + 6 * density, fill);
            }
        }
    }

    /** Minimal monochrome line-art for each command. */
    void icon(Canvas g, int which, float x, float y, float s, float sw) {
        // local path in 0..24 box, scaled
        Path p = new Path();
        // Coordinates are in a 0..24 box; any index other than 0, 1 or 2 draws the library icon.
        switch (which) {
            case 0: // home
                p.moveTo(3, 11); p.lineTo(12, 3); p.lineTo(21, 11);
                p.moveTo(5.5f, 9.5f); p.lineTo(5.5f, 20); p.lineTo(18.5f, 20); p.lineTo(18.5f, 9.5f);
                p.moveTo(10, 20); p.lineTo(10, 14); p.lineTo(14, 14); p.lineTo(14, 20);
                break;
            case 1: // subs / grid-play
                p.addRoundRect(new RectF(3, 5, 21, 19), 3, 3, Path.Direction.CW);
                p.moveTo(10, 9); p.lineTo(15.5f, 12); p.lineTo(10, 15); p.close(); // play glyph
                break;
            case 2: // find / search
                p.addCircle(10.5f, 10.5f, 6.5f, Path.Direction.CW);
                p.moveTo(15.5f, 15.5f); p.lineTo(21, 21);
                break;
            default: // library
                p.moveTo(4, 6); p.lineTo(20, 6);
                p.moveTo(4, 12); p.lineTo(20, 12);
                p.moveTo(4, 18); p.lineTo(13, 18);
                p.moveTo(17, 16); p.lineTo(21, 18); p.lineTo(17, 20); p.close(); // cursor mark
                break;
        }
        // save and restore keep the translate and scale from leaking into the label and pill
        // drawing that follow.
        g.save();
        g.translate(x, y);
        g.scale(s, s);
        // The canvas scale multiplies stroke width by s, so dividing by s keeps the drawn line at
        // sw dp. Example: density 2 and iconS 30 px give s = 1.25; sw 2.2 becomes 3.52 units,
        // which draws as 4.4 px.
        ink.setStrokeWidth(sw * density / s); // keep stroke in dp after scaling
        g.drawPath(p, ink);
        g.restore();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int w = getWidth();
        // Maps x to a column by dividing by the column width, then clamps the result to 0..3 so
        // touches at or past the edges land on the first or last column.
        int i = (int) (e.getX() / (w / 4f));
        if (i < 0) i = 0; if (i > 3) i = 3;
        switch (e.getActionMasked()) {
            // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this view.
            case MotionEvent.ACTION_DOWN: down = i; return true;
            case MotionEvent.ACTION_UP:
                // A tap counts only when the finger lifts in the same column it went down in; with
                // no listener set, nothing is reported.
                if (down == i && listener != null) { performClick(); listener.onTab(i); }
                down = -1; return true;
            case MotionEvent.ACTION_CANCEL:
                down = -1; return true;
        }
        return true;
    }

    /**
     * Delegates to View, so accessibility click handling runs before the listener in onTouchEvent.
     */
    @Override public boolean performClick() { return super.performClick(); }
}
