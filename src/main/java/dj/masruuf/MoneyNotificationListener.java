/*
 * Keeps each posted notification that names an amount in Djibouti francs, appended to the JSON
 * array under key `list` of SharedPreferences `masruuf_notifs`, which NativeBridge.readNotifs reads.
 */
package dj.masruuf;

import android.app.Notification;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoneyNotificationListener extends NotificationListenerService {
    @Override public void onNotificationPosted(StatusBarNotification sbn) {
        CharSequence text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
        String body = text == null ? null : text.toString();
        if (!MainActivity.shouldForwardSms(sbn.getPackageName(), body)) return;
        try {
            SharedPreferences prefs = getSharedPreferences("masruuf_notifs", 0);
            JSONArray list = new JSONArray(prefs.getString("list", "[]"));
            list.put(new JSONObject().put("address", sbn.getPackageName()).put("body", body).put("date", sbn.getPostTime()));
            prefs.edit().putString("list", list.toString()).apply();
        } catch (Exception ignored) {}
    }
}
