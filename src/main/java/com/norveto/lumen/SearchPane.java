/*
 * A full-screen overlay that takes a typed query and lists rows for it: stored recent queries
 * while the field is blank, remote suggestions once text is typed. Each keystroke reaches onType,
 * which schedules fetch on the main-thread handler. fetch downloads suggestions on a background
 * thread and posts them back, where they are shown only if they still match lastQ. Submitting, by
 * the keyboard action or by tapping a row, saves the query to shared preferences, hides the pane
 * and passes the query to the listener. open and close animate the pane, and only close reports
 * onClose.
 */
package com.norveto.lumen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * In-app search overlay: recent searches + live YouTube suggestions.
 */
public class SearchPane extends LinearLayout {
    static final int GREEN = 0xFF00FF66;
    static final int TEXT = 0xFFF2FFF6;
    static final int DIM = 0xFF2B7A4C;
    static final int LINE = 0xFF0B2A18;

    public interface Listener {
        void onSearch(String query);

        void onClose();
    }

    /**
     * Screen density, used by dp to turn density-independent sizes into pixels.
     */
    final float density;
    final SharedPreferences prefs;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * May be null; every callback site checks it before calling.
     */
    Listener listener;

    final EditText searchInput;
    final TextView label;
    final TextView clear;
    final LinearLayout list;
    /**
     * The fetch most recently scheduled by onType, kept so the next keystroke can cancel it before
     * it runs.
     */
    Runnable pending;
    /**
     * Raw, untrimmed text from the last keystroke; fetch compares its query against the trimmed
     * form to drop stale results.
     */
    String lastQ = "";

    public SearchPane(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        // The key "recent" in this preferences file holds submitted queries joined by newlines,
        // newest first.
        prefs = context.getSharedPreferences("lumen", Context.MODE_PRIVATE);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.BLACK);
        setClickable(true); // swallow taps over the page underneath
        // Starts hidden; open makes it visible.
        setVisibility(GONE);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(10), dp(6), dp(10));

        searchInput = new EditText(context);
        searchInput.setSingleLine(true);
        searchInput.setHint("search youtube");
        searchInput.setHintTextColor(DIM);
        searchInput.setTextColor(TEXT);
        searchInput.setTextSize(16);
        searchInput.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setPadding(dp(18), dp(12), dp(18), dp(12));
        GradientDrawable field = new GradientDrawable();
        field.setColor(0xFF04170C);
        field.setStroke(Math.max(1, dp(1)), 0xFF0B3B1F);
        field.setCornerRadius(dp(30));
        searchInput.setBackground(field);
        row.addView(searchInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        TextView cancel = new TextView(context);
        cancel.setText("cancel");
        cancel.setTextColor(GREEN);
        cancel.setTextSize(13);
        cancel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        cancel.setPadding(dp(14), dp(12), dp(12), dp(12));
        cancel.setOnClickListener(v -> close());
        row.addView(cancel);
        addView(row);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setPadding(dp(18), dp(14), dp(18), dp(6));
        label = new TextView(context);
        label.setTextColor(DIM);
        label.setTextSize(10.5f);
        label.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        label.setLetterSpacing(0.10f);
        header.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        clear = new TextView(context);
        clear.setText("CLEAR");
        clear.setTextColor(DIM);
        clear.setTextSize(10.5f);
        clear.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        clear.setLetterSpacing(0.10f);
        // After removing the key, recent() returns an empty list, so showRecent also hides this
        // CLEAR button.
        clear.setOnClickListener(v -> {
            prefs.edit().remove("recent").apply();
            showRecent();
        });
        header.addView(clear);
        addView(header);

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        scroll.addView(list, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the scroll area all height left below the input row and
        // header.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // Any editor action submits, not only the search action; returning true marks the action
        // as handled.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            submit(searchInput.getText().toString());
            return true;
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            // Also fires for the setText("") in open, so opening goes through onType, which
            // cancels a pending fetch and shows recents.
            public void afterTextChanged(Editable s) {
                onType(s.toString());
            }
        });
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(14) is 14*2.75+0.5 = 39.0, giving 39.
     */
    int dp(float v) {
        return (int) (v * density + 0.5f);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void open() {
        // Stops any running fade before the entry values are set, so the two animations don't
        // fight.
        animate().cancel();
        setAlpha(0);
        setTranslationY(dp(14));
        setVisibility(VISIBLE);
        searchInput.setText("");
        lastQ = "";
        showRecent();
        animate().alpha(1).translationY(0).setDuration(190)
                .setInterpolator(new DecelerateInterpolator()).start();
        searchInput.requestFocus();
        // The keyboard request is posted 150 ms after focus is requested, not made at once.
        handler.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }, 150);
    }

    public void close() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        animate().cancel();
        // The pane stays visible through the 120 ms fade; alpha and translation are reset at its
        // end so the next open starts from known values.
        animate().alpha(0).setDuration(120).withEndAction(() -> {
            setVisibility(GONE);
            setAlpha(1);
            setTranslationY(0);
            if (listener != null) listener.onClose();
        }).start();
    }

    /**
     * Duplicates are matched exactly and case-sensitively after trimming. Example: with eight
     * entries [a..h], submitting "c" removes it and reinserts it first, keeping eight; submitting
     * a new "z" makes nine, and the loop drops "h".
     */
    void submit(String query) {
        query = query.trim();
        if (query.isEmpty()) return;
        List<String> recent = recent();
        recent.remove(query);
        recent.add(0, query);
        while (recent.size() > 8) recent.remove(recent.size() - 1);
        prefs.edit().putString("recent", String.join("\n", recent)).apply();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        // Hides at once, with no fade, and does not call onClose.
        setVisibility(GONE);
        if (listener != null) listener.onSearch(query);
    }

    /**
     * An empty stored string splits to a single blank entry, which the blank check skips, so the
     * result is empty. Kept entries are not trimmed; only the blank test trims.
     */
    List<String> recent() {
        List<String> out = new ArrayList<>();
        String stored = prefs.getString("recent", "");
        if (stored == null) return out;
        for (String line : stored.split("\n")) {
            if (!line.trim().isEmpty()) out.add(line);
        }
        return out;
    }

    void showRecent() {
        List<String> recent = recent();
        label.setText("RECENT");
        // CLEAR appears only when there is at least one stored query.
        clear.setVisibility(recent.isEmpty() ? GONE : VISIBLE);
        fill(recent);
    }

    /**
     * Rebuilds the list from scratch on each call; every row, the last included, is followed by a
     * divider at least 1 pixel high.
     */
    void fill(List<String> items) {
        list.removeAllViews();
        for (String item : items) {
            TextView row = new TextView(getContext());
            SpannableString s = new SpannableString("›   " + item);
            // The span covers index 0 only, the arrow glyph, so only the marker is green and the
            // text uses TEXT.
            s.setSpan(new ForegroundColorSpan(GREEN), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            row.setText(s);
            row.setTextColor(TEXT);
            row.setTextSize(16);
            row.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            row.setPadding(dp(18), dp(15), dp(18), dp(15));
            row.setSingleLine(true);
            // Recent and suggestion rows both submit their own text, so tapping either goes
            // through the same save-and-search path.
            row.setOnClickListener(v -> submit(item));
            list.addView(row, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            View div = new View(getContext());
            div.setBackgroundColor(LINE);
            list.addView(div, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        }
    }

    /**
     * Example: typing "a" then "b" within 140 ms cancels the fetch for "a", and only fetch("ab")
     * runs. Whitespace-only input shows recents without a fetch.
     */
    void onType(String query) {
        lastQ = query;
        if (pending != null) handler.removeCallbacks(pending);
        if (query.trim().isEmpty()) {
            showRecent();
            return;
        }
        // debounce: fetch suggestions only after a short pause in typing
        pending = () -> fetch(query.trim());
        handler.postDelayed(pending, 140);
    }

    /**
     * Each call starts a new thread that is never cancelled; stale responses are filtered out
     * later on the main thread.
     */
    void fetch(String query) {
        new Thread(() -> {
            List<String> results = new ArrayList<>();
            try {
                // The service's address is the setting lumen.suggest; runs here point it at the
                // stand-in in stubs/.
                URL url = new URL(System.getProperty("lumen.suggest",
                        "https://suggestqueries.google.com/complete/search?client=firefox&ds=yt&q=")
                        + URLEncoder.encode(query, "UTF-8"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                // Both timeouts are 4000 ms, so a stalled request ends in the catch below and
                // yields no results.
                StringBuilder json = new StringBuilder();
                String line;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    while ((line = reader.readLine()) != null) json.append(line);
                } finally {
                    conn.disconnect();
                }
                // Expects a top-level JSON array whose element at index 1 is the array of
                // suggestion strings; at most ten are kept. Any network, timeout or parse failure
                // is swallowed, which leaves the list empty or holding the items added before the
                // failure.
                JSONArray arr = new JSONArray(json.toString()).getJSONArray(1);
                for (int i = 0; i < arr.length() && i < 10; i++) results.add(arr.getString(i));
            } catch (Throwable ignored) {
            }
            // Views are touched only on the main thread, so the result is posted back through the
            // handler.
            handler.post(() -> {
                List<String> shown = results;
                if (!query.equals(lastQ.trim())) return; // a newer keystroke superseded this
                label.setText("SUGGESTIONS");
                clear.setVisibility(GONE);
                // With no suggestions, the query itself becomes the single row, so it can still be
                // tapped to submit.
                if (shown.isEmpty()) {
                    shown = new ArrayList<>();
                    shown.add(query);
                }
                fill(shown);
            });
        }).start();
    }
}
