/*
 * Tests MainActivity under Robolectric, with each test starting from the launcher intent resolved
 * through the manifest, so the manifest entries are checked too. The tests drive the dock with
 * synthetic touches, the search pane through its input field, and the WebView's clients by calling
 * them directly. They then read what the shadow WebView recorded. The main looper is paused and
 * only moves when idle is called, so delayed fades and the typing pause run exactly when a test
 * asks. Suggestion tests start a local SuggestService on a free port and name it in the
 * lumen.suggest property, which @After clears again.
 */
package com.norveto.lumen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.RoboCookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import suggest.SuggestService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base of every mobile page URL that the tabs, searches and link rewrites are compared
     * against.
     */
    static final String M = "https://m.youtube.com";

    ActivityController<MainActivity> controller;
    MainActivity a;
    HttpServer service;

    @Before public void start() throws Exception {
        // The controller is kept so that tests can recreate or pause this same activity later.
        controller = Launch.start(Launch.launcher());
        a = controller.get();
    }

    @After public void stop() {
        // The field is null when a test never started the service, or when it stopped the service
        // itself and cleared the field, so it is never stopped twice.
        if (service != null) service.stop(0);
        System.clearProperty("lumen.suggest");
    }

    ShadowWebView web() { return shadowOf(a.web); }
    WebViewClient client() { return web().getWebViewClient(); }
    WebChromeClient chrome() { return web().getWebChromeClient(); }
    /**
     * Advances the main looper's clock by ms and runs every task due by then; idle(0) runs only
     * the tasks already due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    void press(int downColumn, int upColumn) {
        // The dock is split into four equal columns and each touch lands at the centre of one;
        // with a width of 400, col is 100 and column 1 is touched at x=150.
        float col = a.dock.getWidth() / 4f, y = a.dock.getHeight() / 2f;
        a.dock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (downColumn + 0.5f) * col, y, 0));
        // An up in a different column from the down models a finger sliding off a tab.
        a.dock.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, (upColumn + 0.5f) * col, y, 0));
    }
    void tap(int column) { press(column, column); }

    void type(String text) {
        // Only sets the text; the suggestion fetch follows after the typing pause, and nothing is
        // submitted.
        a.search.searchInput.setText(text);
    }
    void submitTyped(String text) {
        type(text);
        // IME_ACTION_SEARCH is the action a keyboard's search key sends, so this goes through the
        // same path as a real submit.
        a.search.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }
    List<String> rows() {
        List<String> out = new ArrayList<>();
        // Rows sit at even child indexes, so the step is 2. The first four characters of each
        // row's text are dropped, which leaves the query itself.
        for (int i = 0; i < a.search.list.getChildCount(); i += 2) {
            out.add(((TextView) a.search.list.getChildAt(i)).getText().toString().substring(4));
        }
        return out;
    }
    /** Lets the main thread run after the typing pause until the fetch thread's answer shows. */
    void await(BooleanSupplier shown) throws InterruptedException {
        // The first 140 ms covers the typing pause. After that, up to 250 rounds of 20 ms of real
        // time (about 5 s) let the fetch thread answer, and idle(0) runs what it posted. If the
        // answer never shows, the loop just ends and the caller's assertion fails.
        idle(140);
        for (int i = 0; i < 250 && !shown.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
    }
    void awaitSuggestions() throws InterruptedException {
        // The label reads SUGGESTIONS only once an answer from the service has been shown.
        await(() -> "SUGGESTIONS".contentEquals(a.search.label.getText()));
    }
    void pointAtService() throws Exception {
        // Port 0 lets the system choose a free port; the URL ends in q= so that the typed query
        // can be appended to it.
        service = SuggestService.start(0);
        System.setProperty("lumen.suggest", "http://127.0.0.1:" + service.getAddress().getPort()
                + "/complete/search?client=firefox&ds=yt&q=");
    }

    static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture and no headers, which is all the client reads here.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
    /** Gives a link tapped in the page to the client; returns what the WebView then loads. */
    String follow(String url) {
        // Loading about:blank first means the last loaded URL afterwards comes only from the
        // client. When the client declines the link, the WebView would load it itself, and that
        // case is reported with the WebView: prefix.
        a.web.loadUrl("about:blank");
        boolean handled = client().shouldOverrideUrlLoading(a.web, request(url));
        return handled ? web().getLastLoadedUrl() : "WebView:" + url;
    }

    // 1. Start
    @Test public void launcherOpensHomeWithSettingsDockAndTheme() {
        assertEquals(MainActivity.HOME, web().getLastLoadedUrl());
        WebSettings s = a.web.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertEquals(MainActivity.UA, s.getUserAgentString());
        assertEquals(100, s.getTextZoom());
        // The four dock commands in column order; the press helper relies on there being exactly
        // four.
        assertArrayEquals(new String[] {"home", "subs", "find", "library"}, a.dock.cmds);
        assertEquals(0, a.dock.active);
        assertEquals(View.GONE, a.search.getVisibility());
        assertNull(a.getActionBar());
        assertEquals(R.style.AppTheme, a.getApplicationInfo().theme);
        assertEquals(R.drawable.ic_launcher, a.getApplicationInfo().icon);
        assertTrue(a.getDrawable(R.drawable.ic_launcher) != null);
    }

    // 2. Open a link in the app
    @Test public void viewLinkThroughManifestLoadsIt() throws Exception {
        String link = "https://youtu.be/abc123";
        // Goes through the manifest, as the host does for a link tapped in another app.
        MainActivity b = Launch.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE)).get();
        assertEquals(link, shadowOf(b.web).getLastLoadedUrl());
    }

    @Test public void onlyYouTubeLinksAreTakenOrLoaded() throws Exception {
        // Both a plain http link and a youtube.com subdomain are taken.
        for (String link : new String[] {"http://youtube.com/x", "https://music.youtube.com/x"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            assertEquals(link, shadowOf(Launch.start(view).get().web).getLastLoadedUrl());
        }
        for (String link : new String[] {"https://notyoutube.com/x", "ftp://youtube.com/x"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // A null here means no intent filter in the manifest accepts the link; the activity is
            // then started directly, and it falls back to HOME.
            assertNull(link, a.getPackageManager().resolveActivity(view, 0));
            MainActivity b = Robolectric.buildActivity(MainActivity.class, view).setup().get();
            assertEquals(link, MainActivity.HOME, shadowOf(b.web).getLastLoadedUrl());
        }
    }

    // 3. Tabs
    @Test public void tabTapLoadsSectionHighlightsAndDimsUntilPageFinishes() {
        tap(1);
        assertEquals(M + "/feed/subscriptions", web().getLastLoadedUrl());
        assertEquals(1, a.dock.active);
        // After 200 ms the scrim has faded in to about 0.92 alpha, and it stays up while the page
        // loads.
        idle(200);
        assertEquals(View.VISIBLE, a.scrim.getVisibility());
        assertEquals(0.92f, a.scrim.getAlpha(), 0.01f);
        client().onPageFinished(a.web, M + "/feed/subscriptions");
        // Once the page finishes, 300 ms is enough for the scrim to fade out and be hidden.
        idle(300);
        assertEquals(View.GONE, a.scrim.getVisibility());
        tap(3);
        assertEquals(M + "/feed/library", web().getLastLoadedUrl());
        tap(0);
        assertEquals(M + "/", web().getLastLoadedUrl());
    }

    @Test public void pressEndingInAnotherColumnDoesNothing() {
        // The down is on tab 1 and the up is on tab 3, so nothing is loaded, highlighted or
        // dimmed.
        press(1, 3);
        assertEquals(MainActivity.HOME, web().getLastLoadedUrl());
        assertEquals(0, a.dock.active);
        assertEquals(View.GONE, a.scrim.getVisibility());
    }

    // 4. Search
    @Test public void searchFromKeyboardRowCancelAndClear() {
        // Tab 1 is opened first so the cancel further on can show that the highlight returns to
        // the previous tab rather than to home.
        tap(1);
        tap(2);
        assertEquals(View.VISIBLE, a.search.getVisibility());
        assertEquals("RECENT", a.search.label.getText().toString());
        submitTyped("lo fi");
        // The space is percent-encoded as %20.
        assertEquals(M + "/results?search_query=lo%20fi", web().getLastLoadedUrl());
        assertEquals(View.GONE, a.search.getVisibility());

        tap(2);
        assertEquals(Arrays.asList("lo fi"), rows());
        // Child 0 is the first recent row.
        a.search.list.getChildAt(0).performClick();
        assertEquals(M + "/results?search_query=lo%20fi", web().getLastLoadedUrl());

        tap(1);
        tap(2);
        ((ViewGroup) a.search.getChildAt(0)).getChildAt(1).performClick(); // cancel
        idle(200);
        assertEquals(View.GONE, a.search.getVisibility());
        assertEquals(1, a.dock.active);

        tap(2);
        // Clearing empties the recent list and hides the clear button.
        a.search.clear.performClick();
        assertTrue(rows().isEmpty());
        assertEquals(View.GONE, a.search.clear.getVisibility());
    }

    @Test public void recentQueriesNewestFirstWithoutRepeatsAtMostEight() {
        // Eight queries fill the recent list. Submitting " c " again is trimmed and moves c to the
        // front instead of adding it twice.
        for (String q : new String[] {"a", "b", "c", "d", "e", "f", "g", "h"}) { tap(2); submitTyped(q); }
        tap(2); submitTyped(" c ");
        tap(2);
        assertEquals(Arrays.asList("c", "h", "g", "f", "e", "d", "b", "a"), rows());
        // A ninth distinct query pushes out the oldest entry, a.
        submitTyped("z");
        tap(2);
        assertEquals(Arrays.asList("z", "c", "h", "g", "f", "e", "d", "b"), rows());
        // Loading about:blank lets the check below show that a blank query loads nothing; the pane
        // stays open and the list keeps eight rows.
        a.web.loadUrl("about:blank");
        submitTyped("   ");
        assertEquals("about:blank", web().getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.search.getVisibility());
        assertEquals(8, rows().size());
    }

    // 5. Live suggestions
    @Test public void typingShowsServiceSuggestionsAndATappedOneSearches() throws Exception {
        pointAtService();
        tap(2);
        type("Music");
        awaitSuggestions();
        List<String> shown = rows();
        assertEquals(10, shown.size());
        for (String s : shown) assertTrue(s, s.startsWith("music"));
        // Child 2 is the second row, because rows sit at even indexes, so it matches shown.get(1).
        a.search.list.getChildAt(2).performClick();
        assertEquals(M + "/results?search_query=" + Uri.encode(shown.get(1)), web().getLastLoadedUrl());
    }

    @Test public void staleAnswerIsDroppedAndFailedServiceGivesTheTypedRow() throws Exception {
        pointAtService();
        tap(2);
        type("jazz");
        awaitSuggestions();
        // These are the phrases of words.txt that start with jazz, in file order.
        assertEquals(Arrays.asList("jazz piano", "jazz cafe ambience", "jazz guitar lesson"), rows());
        // The input still reads jazz, so the answer for music must not replace the rows; 25 rounds
        // of 20 ms give that answer time to arrive.
        a.search.fetch("music"); // an answer for older text
        for (int i = 0; i < 25; i++) { Thread.sleep(20); idle(0); }
        assertEquals(3, rows().size());

        service.stop(0);
        // Cleared so that @After does not stop the service a second time.
        service = null;
        type("jazz cafe");
        // With the service down, the fetch fails and the pane shows a single row holding the typed
        // text.
        await(() -> rows().size() == 1);
        assertEquals(Arrays.asList("jazz cafe"), rows());
    }

    // 6. Links inside the page
    @Test public void pageLinksAreRewrittenKeptOrHandedOn() {
        // A shorts link on m.youtube.com becomes a watch link, while the www shorts link with a
        // five-character id goes to HOME. Watch links keep their query, and youtu.be links lose
        // theirs.
        assertEquals(M + "/watch?v=abcdefgh", follow("https://m.youtube.com/shorts/abcdefgh"));
        assertEquals(MainActivity.HOME, follow("https://www.youtube.com/shorts/abcde"));
        assertEquals(M + "/watch?v=x1&t=3", follow("https://www.youtube.com/watch?v=x1&t=3"));
        assertEquals(M + "/watch?v=abc123", follow("https://youtu.be/abc123?t=9"));
        for (String kept : new String[] {"https://m.youtube.com/feed/you", "https://i.ytimg.com/vi/1.jpg"}) {
            assertEquals("WebView:" + kept, follow(kept));
        }
        // A host outside YouTube is handed to another app as an ACTION_VIEW intent.
        String other = "https://example.com/page";
        follow(other);
        Intent handed = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handed.getAction());
        assertEquals(other, handed.getDataString());
    }

    // 7. Page script and fonts
    @Test public void scriptRunsAtPageStartAndFinishAndFontsAreServed() throws Exception {
        String js = new String(Files.readAllBytes(Paths.get("src/main/assets/lumen.js")), "UTF-8");
        // An empty script would make the equality checks below prove nothing.
        assertFalse(js.isEmpty());
        client().onPageStarted(a.web, M + "/", null);
        assertEquals(js, web().getLastEvaluatedJavascript());
        // Evaluating other script in between shows that onPageFinished runs the script again,
        // rather than it being left over from page start.
        a.web.evaluateJavascript("other", null);
        client().onPageFinished(a.web, M + "/");
        assertEquals(js, web().getLastEvaluatedJavascript());

        for (String name : new String[] {"sg", "jb"}) {
            // Font requests under the /__lumen/ path are answered from the app's assets. They
            // allow any origin and can be cached for a year (31536000 s = 365 × 86400).
            WebResourceResponse r = client().shouldInterceptRequest(a.web, request(M + "/__lumen/" + name + ".woff2"));
            assertEquals("font/woff2", r.getMimeType());
            assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
            assertEquals("max-age=31536000", r.getResponseHeaders().get("Cache-Control"));
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/fonts/" + name + ".woff2")),
                    r.getData().readAllBytes());
        }
        // Other requests return null, so the WebView fetches them itself.
        assertNull(client().shouldInterceptRequest(a.web, request(M + "/s/player.js")));
    }

    // 8. The highlight follows the page
    @Test public void visitedUrlMovesTheHighlight() {
        String[][] cases = {
                {"/feed/subscriptions", "1"}, {"/channel/UC1", "1"}, {"/@someone", "1"},
                {"/results?search_query=x", "2"},
                {"/feed/library", "3"}, {"/feed/history", "3"}, {"/playlist?list=PL1", "3"}, {"/feed/you", "3"},
                {"/watch?v=1", "0"},
        };
        for (String[] c : cases) {
            // The highlight is first moved away from the expected tab (to 2 when 0 is expected,
            // otherwise to 0), so each case proves that the visit moved it.
            a.dock.setActive(c[1].equals("0") ? 2 : 0);
            client().doUpdateVisitedHistory(a.web, M + c[0], false);
            assertEquals(c[0], Integer.parseInt(c[1]), a.dock.active);
        }
    }

    // 9. Fullscreen video
    @Test public void fullscreenHidesDockAndRestoresAll() {
        View video = new View(a);
        // The flag records whether the WebView's callback is run when fullscreen ends.
        boolean[] hidden = {false};
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, a.dock.getVisibility());
        assertSame(a.root, video.getParent());
        int ui = a.getWindow().getDecorView().getSystemUiVisibility();
        // Immersive sticky mode hides both the status bar and the navigation bar, and the screen
        // is turned to sensor landscape.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, ui);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());

        chrome().onHideCustomView();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, a.dock.getVisibility());
        assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
    }

    // 10. Back
    @Test public void backLeavesFullscreenThenSearchThenHistoryThenFinishes() {
        // Tab 1 is chosen and then search is opened, so that leaving search can be checked against
        // tab 1.
        tap(1);
        tap(2);
        View video = new View(a);
        chrome().onShowCustomView(video, () -> {});
        // The first back only leaves fullscreen; the search pane stays open.
        a.onBackPressed();
        idle(200);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, a.search.getVisibility());

        a.onBackPressed();
        idle(200);
        assertEquals(View.GONE, a.search.getVisibility());
        assertEquals(1, a.dock.active);
        // Closing search does not go back in the page history.
        assertEquals(0, web().getGoBackInvocations());

        tap(3); // raises the scrim
        idle(200);
        // With history available, back goes back in the page and the scrim fades out again.
        web().setCanGoBack(true);
        a.onBackPressed();
        idle(300);
        assertEquals(View.GONE, a.scrim.getVisibility());
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(a.isFinishing());

        // With no history left, back finishes the activity.
        web().setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // 11. Recreate
    @Test public void recreateRestoresHistoryInsteadOfLoadingStart() {
        // Pushes two entries so the restored list can be checked by size and by current item.
        web().pushEntryToHistory(MainActivity.HOME);
        tap(1);
        web().pushEntryToHistory(M + "/feed/subscriptions");
        // The activity is rebuilt from its saved state, so its history must come back instead of
        // HOME being loaded.
        controller.recreate();
        MainActivity b = controller.get();
        assertTrue(b != a);
        assertEquals(2, b.web.copyBackForwardList().getSize());
        assertEquals(M + "/feed/subscriptions", b.web.copyBackForwardList().getCurrentItem().getUrl());
    }

    // 12. Cookies
    static class RecordingCookies extends RoboCookieManager {
        /**
         * Records the third-party setting and counts flush calls without writing any cookies.
         */
        boolean thirdParty;
        int flushes;
        @Override public void setAcceptThirdPartyCookies(WebView web, boolean accept) { thirdParty = accept; }
        @Override public void flush() { flushes++; }
    }

    @Test public void cookiesAcceptedAndWrittenOnPageFinishAndPause() throws Exception {
        RecordingCookies cookies = new RecordingCookies();
        // Makes the shadow give this recorder to the app. A fresh activity is then started,
        // because the one made in @Before set up its cookies before the swap.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", cookies);
        controller = Launch.start(Launch.launcher());
        a = controller.get();
        assertTrue(cookies.acceptCookie());
        assertTrue(cookies.thirdParty);
        client().onPageFinished(a.web, M + "/");
        assertEquals(1, cookies.flushes);
        controller.pause();
        // Each page finish and each pause flushes once, so the count goes from 1 to 2.
        assertEquals(2, cookies.flushes);
    }
}
