/*
 * Stand-in for androidx.webkit.WebViewCompat (see WebViewFeature): the WebView here has no
 * document-start scripts, so the call fails as the real one does for an unsupported feature.
 */
package androidx.webkit;

import android.webkit.WebView;

import java.util.Set;

public final class WebViewCompat {
    private WebViewCompat() {}

    public static void addDocumentStartJavaScript(WebView webView, String script, Set<String> origins) {
        throw new UnsupportedOperationException(WebViewFeature.DOCUMENT_START_SCRIPT);
    }
}
