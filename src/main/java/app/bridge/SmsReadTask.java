/*
 * Collects the filtered SMS and the stored notification list on a background thread, then gives
 * both to window.onDeviceMsgs as two quoted JSON strings.
 */
package app.bridge;

import dj.masruuf.MainActivity;

import org.json.JSONObject;

// Reads SMS and stored notifications off the UI thread
public final class SmsReadTask implements Runnable {
    public final NativeBridge bridge; public final int days;
    public SmsReadTask(NativeBridge bridge, int days) { this.bridge = bridge; this.days = days; }
    @Override public void run() {
        MainActivity activity = bridge.activity;
        // Each source falls back to "[]" on its own, so a failure in one never keeps the other
        // from reaching the page.
        String sms = "[]"; try { sms = bridge.readSms(days); } catch (Exception ignored) {}
        String notifs = "[]"; try { notifs = activity.getSharedPreferences("masruuf_notifs", 0).getString("list", "[]"); } catch (Exception ignored) {}
        activity.runJs("window.onDeviceMsgs&&window.onDeviceMsgs(" + JSONObject.quote(sms) + "," + JSONObject.quote(notifs) + ")");
    }
}
