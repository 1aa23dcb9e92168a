/*
 * Wraps a script for the activity's WebView in a Runnable so a caller can post it to the UI
 * thread; the mode decides whether a missing WebView is tolerated.
 */
package app.bridge;

import dj.masruuf.MainActivity;

// runnable for JavaScript on UI thread; mode 0 skips a missing WebView
public final class ScriptEvaluator implements Runnable {
    public final int mode; public final MainActivity activity; public final String script;
    public ScriptEvaluator(MainActivity activity, String script, int mode) { this.mode = mode; this.activity = activity; this.script = script; }
    @Override public void run() { 
        if (mode == 0) {
            if (activity.webView != null) activity.webView.evaluateJavascript(script, null); 
            return;
        }
        // This branch has no null check, so the WebView must already exist.
        activity.webView.evaluateJavascript(script, null);
    }
}
