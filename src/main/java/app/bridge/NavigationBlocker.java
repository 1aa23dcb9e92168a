/*
 * Cancels every link navigation inside the WebView, whatever its URL, because returning true stops
 * the load.
 */
package app.bridge;

// URL blocker for WebView
public final class NavigationBlocker extends android.webkit.WebViewClient {
    @Override public boolean shouldOverrideUrlLoading(android.webkit.WebView v, android.webkit.WebResourceRequest req) {
        return true; // on bloque à la racine
    }
}
