/*
 * Rebuilds each incoming SMS from its broadcast parts and asks MainActivity.shouldForwardSms
 * whether to keep it. Accepted messages go to the page as a JSON string through activity.runJs,
 * which calls window.onNewSms only if the page defines it.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dj.masruuf.MainActivity;

import org.json.JSONObject;

// Forwards incoming SMS that pass the filter to the page
public final class SmsReceiver extends BroadcastReceiver {
    public final MainActivity activity;
    public SmsReceiver(MainActivity activity) { this.activity = activity; }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            android.telephony.SmsMessage[] parts =
                android.provider.Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (parts == null || parts.length == 0) return;
            StringBuilder body = new StringBuilder();
            String address = parts[0].getDisplayOriginatingAddress();
            // A long message arrives split into parts, so the bodies are joined in order and the
            // sender comes from the first part.
            for (android.telephony.SmsMessage p : parts) body.append(p.getMessageBody());
            if (!MainActivity.shouldForwardSms(address, body.toString())) return;
            JSONObject j = new JSONObject();
            j.put("address", address); j.put("body", body.toString());
            j.put("date", System.currentTimeMillis());
            // quote turns the JSON text into a JavaScript string literal, so the page receives a
            // string to parse rather than an object.
            activity.runJs("window.onNewSms&&window.onNewSms(" + JSONObject.quote(j.toString()) + ")");
        } catch (Exception ignored) {}
    }
}
