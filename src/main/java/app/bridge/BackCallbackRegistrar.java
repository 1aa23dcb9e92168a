/*
 * Attaches a BackPressHandler to an OnBackInvokedDispatcher at default priority, so the system
 * routes back gestures to it.
 */
package app.bridge;

// Registers the back handler with the default priority
public abstract class BackCallbackRegistrar {
    public static void registerBackCallback(
            android.window.OnBackInvokedDispatcher dispatcher,
            BackPressHandler callback) {
        dispatcher.registerOnBackInvokedCallback(
            android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            callback);
    }
}
