/*
 * Shows the YouTube mobile site in a WebView above a DockView tab bar, with a SearchPane overlay
 * and a black scrim over the page. Tab taps go to onTab, which either loads a section URL and dims
 * the page until onPageFinished undims it, or opens the search pane. doUpdateVisitedHistory then
 * moves the highlight to match whatever URL the page actually reaches. The lumen.js asset is read
 * once into script. Where supported, it is registered as a document-start script; otherwise it is
 * evaluated at every page start and finish. Navigation is rewritten or limited to an allowed host
 * list, and other links are handed to other apps.
 */
package com.norveto.lumen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity {

    /**
     * Start page, and the fallback for short Shorts IDs and for launch URIs that are not YouTube
     * links.
     */
    static final String HOME = "https://m.youtube.com/";
    /**
     * Applied as the WebView user-agent in onCreate.
     */
    static final String UA   = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36";

    WebView  web;
    FrameLayout root;
    DockView dock;
    SearchPane search;
    View scrim, bar;
    /**
     * Fullscreen video view and its callback; set in onShowCustomView and cleared by exitFull.
     */
    View customView;
    WebChromeClient.CustomViewCallback customCb;
    /**
     * lastTab is the last tab other than find and is restored when search closes; prevTab records
     * lastTab at the moment search opens.
     */
    int lastTab = 0;
    int prevTab = 0;
    /**
     * Stays empty if the asset cannot be read, and the injection calls then run an empty script.
     */
    String script = "";

    /**
     * Converts dp to pixels, truncating any fraction.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    @Override protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        try (InputStream in = getAssets().open("lumen.js")) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            // Any failure while reading leaves script empty, and startup continues.
            script = bo.toString("UTF-8");
        } catch (Exception ignore) {}

        // root: web area above the dock bar
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);

        // web view on a black canvas
        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        FrameLayout wf = new FrameLayout(this);
        wf.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // dim scrim over the page (transient, on-demand)
        scrim = new View(this); scrim.setBackgroundColor(Color.BLACK); scrim.setAlpha(0f); scrim.setVisibility(View.GONE);
        wf.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 gives the web area all the height left after the bar.
        col.addView(wf, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f));

        // the bar: a flat band, no border, full width
        dock = new DockView(this);
        dock.setOnTab(this::onTab);
        bar = dock;
        // WRAP_CONTENT leaves the bar height to DockView.onMeasure, which fixes it at 72 dp.
        col.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // full-coverage search overlay (sits above the column, not over the bar)
        search = new SearchPane(this);
        search.setListener(new SearchPane.Listener() {
            // Submitting highlights home and records it as lastTab; when the results URL loads,
            // doUpdateVisitedHistory moves the highlight to find.
            @Override public void onSearch(String q) { doSearch(q); setActive(0); lastTab = 0; }
            @Override public void onClose() { setActive(lastTab); }
        });
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // A 72 dp bottom margin matches the DockView height, so the overlay stops above the bar
        // and the tabs stay tappable.
        sp.bottomMargin = dp(72);
        root.addView(search, sp);

        setContentView(root);
        // dock is assigned by now, so this highlights the home column.
        setActive(0);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // present as a normal mobile Chrome browser
        s.setUserAgentString(UA);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Disable text zoom completely so Android's "Font Size" in System 
        // Accessibility settings doesn't zoom in on the YouTube page.
        s.setTextZoom(100); 
        s.setSupportZoom(false);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Keeps cookies set by hosts other than the page's own inside this WebView.
        cm.setAcceptThirdPartyCookies(web, true);

        // Where supported: drop the X-Requested-With header WebView normally attaches,
        // and register the page script to run at document start on the YouTube origins.
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST)) {
                // An empty allow list means no origin receives the header.
                WebSettingsCompat.setRequestedWithHeaderOriginAllowList(s, Collections.emptySet());
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                Set<String> origins = new HashSet<>();
                origins.add("https://m.youtube.com");
                origins.add("https://www.youtube.com");
                // The script is registered only for these two origins; other hosts get it only
                // through the onPageStarted and onPageFinished fallback.
                WebViewCompat.addDocumentStartJavaScript(web, script, origins);
            }
        } catch (Throwable ignore) {}

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                String host = u.getHost() == null ? "" : u.getHost();
                String path = u.getPath() == null ? "" : u.getPath();

                // Rewrites Shorts links to watch URLs. Example: "/shorts/abc123XYZ" minus its
                // first 8 characters gives "abc123XYZ"; IDs of 5 characters or fewer go to HOME
                // instead.
                if (host.endsWith("youtube.com") && path.startsWith("/shorts")) {
                    // extract ID: remove "/shorts/"
                    String id = path.length() > 8 ? path.substring(8) : "";
                    String redirect = id.length() > 5 ? "https://m.youtube.com/watch?v=" + id : HOME;
                    v.loadUrl(redirect);
                    return true;
                }

                // force all www.youtube.com to load as m.youtube.com
                if (host.equals("www.youtube.com")) {
                    // Swaps only the authority, so path and query carry over to the mobile host.
                    v.loadUrl(u.buildUpon().authority("m.youtube.com").build().toString());
                    return true;
                }

                // convert short youtu.be links to m.youtube.com watch URLs
                if (host.equals("youtu.be")) {
                    // Only the path becomes the ID, so "/abc123" gives "abc123"; the short link's
                    // query is not carried over.
                    String id = path.replace("/", "");
                    v.loadUrl("https://m.youtube.com/watch?v=" + id);
                    return true;
                }

                // allowlist core Google/YouTube/OAuth and media hosts
                if (host.endsWith("youtube.com") || host.endsWith("google.com") || host.endsWith("gstatic.com") ||
                    host.endsWith("googleusercontent.com") || host.endsWith("accounts.youtube.com") ||
                    host.endsWith("googlevideo.com") || host.endsWith("ytimg.com")) {
                    return false; // let WebView load it internally
                }
          
                // open any other links (external domains from descriptions) in the default browser
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignore) {}
                return true;
            }

            // serve bundled fonts for requests under /__lumen/
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                String path = u.getPath() == null ? "" : u.getPath();
                // Paths ending in sg.woff2 map to that asset, and every other path under the
                // prefix gets the jb font.
                if (path.startsWith("/__lumen/")) {
                    try {
                        String fname = path.endsWith("sg.woff2") ? "fonts/sg.woff2" : "fonts/jb.woff2";
                        InputStream in = getAssets().open(fname);
                        HashMap<String, String> headers = new HashMap<>();
                        // Wildcard CORS lets the page load the font from this intercepted origin,
                        // and the long max-age lets it be cached.
                        headers.put("Access-Control-Allow-Origin", "*");
                        headers.put("Cache-Control", "max-age=31536000");
                        WebResourceResponse resp = new WebResourceResponse("font/woff2", null, in);
                        resp.setResponseHeaders(headers);
                        return resp;
                    } catch (Exception ignore) {}
                }
                // Everything else is loaded normally.
                return super.shouldInterceptRequest(v, req);
            }

            @Override public void onPageStarted(WebView v, String url, Bitmap f) {
                // On older System WebViews without DocumentStartJavaScript,
                // inject as early as possible (before body renders). Where the
                // compat feature IS supported, the document-start script is
                // already registered by the addDocumentStartJavaScript call in
                // onCreate, so executing it again here would double-run.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    // Fallback injection at page start when document-start scripts are
                    // unavailable.
                    v.evaluateJavascript(script, null);
                }
            }
            @Override public void onPageFinished(WebView v, String url) {
                // safety re-inject
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    // Runs the script again once the page has loaded, on the same fallback path.
                    v.evaluateJavascript(script, null);
                }
                // Writes cookies to storage, then lifts the scrim that onTab raised.
                CookieManager.getInstance().flush();
                undim();
            }

            @Override public void doUpdateVisitedHistory(WebView v, String url, boolean reload) {
                if (url == null) return;
                // Checks run in order and the first substring match wins. Example:
                // "/results?search_query=x" skips the first test and selects find (2); an
                // unmatched URL selects home.
                if      (url.contains("/feed/subscriptions") || url.contains("/channel/") || url.contains("/@")) setActive(1);
                else if (url.contains("/results"))  setActive(2);
                else if (url.contains("/feed/library") || url.contains("/feed/history") || url.contains("/playlist") || url.contains("/feed/you")) setActive(3);
                else                                setActive(0);
            }
        });

        // full-screen video support (rotate, fill screen)
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                customView = view; customCb = cb;
                // Hides the bar and adds the video view over the whole root, then requests
                // immersive fullscreen and sensor-based landscape.
                bar.setVisibility(View.GONE);
                root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            @Override public void onHideCustomView() { exitFull(); }
        });

        // preserve the launching VIEW URI
        Intent it = getIntent();
        Uri data = (it != null) ? it.getData() : null;
        // Only http or https YouTube URIs are used as the start page; anything else opens HOME.
        String start = (data != null && isYouTubeUri(data)) ? data.toString() : HOME;
        // Saved WebView state takes precedence over the launch URI.
        if (savedState != null) web.restoreState(savedState); else web.loadUrl(start);
    }

    private static boolean isYouTubeUri(Uri u) {
        String scheme = u.getScheme();
        String host = u.getHost();
        if (scheme == null || host == null) return false;
        if (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http")) return false;
        host = host.toLowerCase(Locale.ROOT);
        // Accepts youtube.com, any subdomain of it, and youtu.be, comparing the host in lowercase.
        return host.equals("youtube.com") || host.endsWith(".youtube.com") || host.equals("youtu.be");
    }

    void exitFull() {
        // Returns early when no video is fullscreen, so the second of two calls does nothing.
        if (customView == null) return;
        root.removeView(customView); customView = null;
        // Tells the WebView the fullscreen view has been removed.
        if (customCb != null) customCb.onCustomViewHidden();
        bar.setVisibility(View.VISIBLE);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    void setActive(int i) {
        // Skips the call when dock has not been assigned yet.
        if (dock != null) dock.setActive(i);
    }

    void dim() {
        if (scrim == null) return;
        scrim.animate().cancel();
        scrim.setVisibility(View.VISIBLE);
        // Cancels any running fade first, then fades to 0.92 alpha over 110 ms.
        scrim.animate().alpha(0.92f).setDuration(110).start();
    }
    void undim() {
        if (scrim == null) return;
        scrim.animate().cancel();
        // Checks alpha again before hiding, so the scrim is set GONE only when it is fully
        // transparent.
        scrim.animate().alpha(0f).setDuration(210).withEndAction(() -> {
            if (scrim != null && scrim.getAlpha() == 0f) scrim.setVisibility(View.GONE);
        }).start();
    }

    void openSearch() {
        if (search == null) return;
        search.open();
    }

    void onTab(int which) {
        setActive(which);
        // home, subs, library dim the page until the new one finishes loading
        if (which != 2) dim();
        // commands mapped to youtube sections
        if (which == 0)      web.loadUrl(HOME);         // home
        else if (which == 1) web.loadUrl("https://m.youtube.com/feed/subscriptions"); // subs
        else if (which == 3) web.loadUrl("https://m.youtube.com/feed/library"); // library
        else                  {                                             // find
            // lastTab is left unchanged here, so closing search returns to the tab used before
            // find.
            prevTab = lastTab;
            openSearch();
        }
        // any command other than find becomes the last tab and hides the search overlay
        if (which != 2) {
            lastTab = which;
            // close active search overlay if leaving find manually
            if (search != null && search.getVisibility() == View.VISIBLE) {
                // Cancels any overlay animation and resets alpha and offset before hiding it at
                // once, so the next open starts from a neutral state.
                search.animate().cancel();
                search.setAlpha(1f);
                search.setTranslationY(0f);
                search.setVisibility(View.GONE);
            }
        }
    }

    void doSearch(String q) {
        // Blank queries are ignored; Uri.encode percent-encodes the rest, so "lo fi" becomes
        // "lo%20fi".
        String t = q.trim(); if (t.isEmpty()) return;
        web.loadUrl("https://m.youtube.com/results?search_query=" + Uri.encode(t));
    }

    @Override public void onBackPressed() {
        // Back is handled in this order: leave fullscreen, close search, go back in page history,
        // then finish. Undimming the scrim does not stop the later steps.
        if (customView != null) { exitFull(); return; }
        if (scrim != null && scrim.getVisibility() == View.VISIBLE) undim();
        if (search != null && search.getVisibility() == View.VISIBLE) { search.close(); return; }
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    @Override protected void onSaveInstanceState(Bundle o) {
        // Saves the WebView history into the same bundle that onCreate restores.
        super.onSaveInstanceState(o); web.saveState(o);
    }

    @Override protected void onPause() {
        super.onPause();
        // Writes cookies to storage whenever the activity pauses.
        CookieManager.getInstance().flush();
    }
}
