/*
 * Stand-in for androidx.webkit, which no registry here serves: only the members MainActivity
 * calls. The real library asks the WebView provider's support boundary which features it has;
 * the framework WebView that runs the app here (Robolectric's) has no such boundary, so no
 * feature is supported and MainActivity takes its fallback path.
 */
package androidx.webkit;

public final class WebViewFeature {
    private WebViewFeature() {}

    public static final String REQUESTED_WITH_HEADER_ALLOW_LIST = "REQUESTED_WITH_HEADER_ALLOW_LIST";
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

    public static boolean isFeatureSupported(String feature) {
        return false;
    }
}
