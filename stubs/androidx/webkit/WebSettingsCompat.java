/*
 * Stand-in for androidx.webkit.WebSettingsCompat (see WebViewFeature): the WebView here has no
 * requested-with allow list, so the call fails as the real one does for an unsupported feature.
 */
package androidx.webkit;

import android.webkit.WebSettings;

import java.util.Set;

public final class WebSettingsCompat {
    private WebSettingsCompat() {}

    public static void setRequestedWithHeaderOriginAllowList(WebSettings settings, Set<String> origins) {
        throw new UnsupportedOperationException(WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST);
    }
}
