/*
 * Runs one of four bridge actions that take no argument, on the UI thread, chosen by operation:
 * notification listener settings, the document picker, a device credential prompt, or an SMS
 * permission request. When the page is waiting on a failed action, it is told through
 * activity.runJs with a null or false result.
 */
package app.bridge;

import android.Manifest;
import android.content.Intent;

import dj.masruuf.MainActivity;

// UI thread tasks
public final class BridgeActionTask implements Runnable {
    public final int operation; public final NativeBridge bridge;
    public BridgeActionTask(NativeBridge bridge, int operation) { this.operation = operation; this.bridge = bridge; }
    @Override public void run() { 
        MainActivity activity = bridge.activity;
        switch(operation) {
            case 0:
                try { activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")); } catch (Exception ignored) {}
                break;
            case 1:
                try {
                    Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    open.addCategory(Intent.CATEGORY_OPENABLE);
                    open.setType("*/*");
                    // Request code 45 comes back with the picked document's result; if the launch
                    // throws, the page is told null at once.
                    activity.startActivityForResult(open, 45);
                } catch (Exception e) {
                    activity.runJs("window.onFileOpened&&window.onFileOpened(null)");
                }
                break;
            case 2: {
                // Ask the user to confirm the device credentials
                try {
                    android.app.KeyguardManager kg = (android.app.KeyguardManager) activity.getSystemService(android.content.Context.KEYGUARD_SERVICE);
                    Intent confirm = kg == null ? null : kg.createConfirmDeviceCredentialIntent("Masruuf", "Déverrouillez pour voir vos finances");
                    // kg is null when the service is unavailable, and the intent is null when no
                    // lock screen credential is set; both cases report false instead of prompting.
                    if (confirm == null) activity.runJs("window.onDeviceUnlock&&window.onDeviceUnlock(false)");
                    else activity.startActivityForResult(confirm, 43);
                } catch (Exception e) {
                    activity.runJs("window.onDeviceUnlock&&window.onDeviceUnlock(false)");
                }
                break;
            }
            // Any operation other than 0 to 2 requests both SMS permissions together under request
            // code 42; NativeBridge passes 3.
            default: activity.requestPermissions(new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, 42); break;
        }
    }
}
