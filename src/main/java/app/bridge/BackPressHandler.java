/*
 * Handles the system back gesture by stepping back through the WebView's page history and, once
 * none remains, moving the whole task to the background.
 */
package app.bridge;

import dj.masruuf.MainActivity;

// Goes back in the WebView history, or sends the task to the background
public final class BackPressHandler implements android.window.OnBackInvokedCallback {
    public final MainActivity activity;
    public BackPressHandler(MainActivity activity) { this.activity = activity; }
    @Override
    public void onBackInvoked() {
        // moveTaskToBack(true) backgrounds the task even if this is not the root activity, and
        // does not finish the activity.
        if (activity.webView != null && activity.webView.canGoBack()) activity.webView.goBack(); else activity.moveTaskToBack(true);
    }
}
