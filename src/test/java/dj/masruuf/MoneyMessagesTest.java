/*
 * Tests the path of money messages into the page. An in-memory content provider registered as the
 * sms authority stands in for the inbox, and receive inserts rows dated a given age before now.
 * The tests cover the amount filter, the readSms window and its ordering, delivery of SMS and
 * stored notifications through readAllAsync, the permission request, and the broadcast receiver
 * across permission grant, destroy and relaunch. The last test covers what
 * MoneyNotificationListener stores and what the bridge reads back.
 */
package dj.masruuf;

import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.RECEIVE_SMS;
import static dj.masruuf.MainActivityTest.lastJs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;

import app.bridge.NativeBridge;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MoneyMessagesTest {
    /**
     * One day in milliseconds; message ages and dates are in milliseconds.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NativeBridge bridge;
    /**
     * The provider instance itself, so receive can insert rows into it directly.
     */
    private SmsStore inbox;

    // The device's SMS inbox, answering content://sms queries from a table in memory
    public static class SmsStore extends ContentProvider {
        /**
         * create(null) gives a database that exists only in memory and lasts as long as this
         * provider.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);
        @Override public boolean onCreate() { db.execSQL("CREATE TABLE inbox (address TEXT, body TEXT, date INTEGER)"); return true; }
        /**
         * The uri is ignored, so every query reads the inbox table with the caller's selection and
         * order.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return db.query("inbox", columns, selection, args, null, null, order); }
        @Override public Uri insert(Uri uri, ContentValues values) { db.insert("inbox", null, values); return uri; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before public void launch() {
        inbox = Robolectric.setupContentProvider(SmsStore.class, "sms");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = MainActivityTest.bridgeOf(activity);
    }

    private void receive(String address, String body, long age) {
        ContentValues row = new ContentValues();
        row.put("address", address); row.put("body", body); row.put("date", System.currentTimeMillis() - age);
        inbox.insert(null, row);
    }

    @Test public void moneyFilterWantsAnAmountInDjiboutiFrancs() {
        // 1.250fdj matches through 0fdj, and djf750 matches with the currency first and no space;
        // the sender, including null, plays no part.
        assertTrue(MainActivity.shouldForwardSms("D-Money", "Vous avez reçu 5000 DJF."));
        assertTrue(MainActivity.shouldForwardSms(null, "Transfert de 1.250fdj effectué"));
        assertTrue(MainActivity.shouldForwardSms("Waafi", "Montant: FDJ 300"));
        assertTrue(MainActivity.shouldForwardSms("Waafi", "djf750 débités"));
        assertFalse(MainActivity.shouldForwardSms("Ami", "Rendez-vous à 10h, compte DJF"));
        assertFalse(MainActivity.shouldForwardSms("Ami", "Payé 40 EUR"));
        assertFalse(MainActivity.shouldForwardSms("Ami", null));
    }

    /**
     * Without READ_SMS the result is [] and hasSms is false; once it is granted, a 30-day window
     * keeps the half-day and two-day money messages, newest first, and drops the chat message and
     * the 300-day and 500-day ones.
     */
    @Test public void readSmsGivesTheWindowsMoneyMessagesNewestFirst() throws Exception {
        receive("D-Money", "Vous avez reçu 5000 DJF", 2 * DAY);
        receive("Waafi", "FDJ 1200 envoyés", DAY / 2);
        receive("Ami", "On se voit à 5 ?", DAY / 4);
        receive("Banque", "Solde 90000 djf", 300 * DAY);
        receive("Banque", "Solde 1 FDJ", 500 * DAY);
        assertEquals("[]", bridge.readSms(30));
        assertFalse(bridge.hasSms());
        shadowOf(app).grantPermissions(READ_SMS);
        assertTrue(bridge.hasSms());
        JSONArray month = new JSONArray(bridge.readSms(30));
        assertEquals(2, month.length());
        assertEquals("FDJ 1200 envoyés", month.getJSONObject(0).getString("body"));
        assertEquals("D-Money", month.getJSONObject(1).getString("address"));
        assertEquals(1, new JSONArray(bridge.readSms(0)).length());
        assertEquals(3, new JSONArray(bridge.readSms(1000)).length());
    }

    @Test public void readAllAsyncHandsSmsAndNotificationsToThePage() throws Exception {
        shadowOf(app).grantPermissions(READ_SMS);
        receive("D-Money", "Vous avez reçu 5000 DJF", DAY);
        String notifs = "[{\"address\":\"com.waafi\",\"body\":\"300 FDJ\",\"date\":1}]";
        app.getSharedPreferences("masruuf_notifs", 0).edit().putString("list", notifs).commit();
        bridge.readAllAsync(30);
        String js = null;
        // readAllAsync answers from another thread, so this polls up to 500 times at 10 ms each,
        // about 5 seconds, and each lastJs call idles the looper.
        for (int i = 0; i < 500 && js == null; i++) { Thread.sleep(10); js = lastJs(activity); }
        // Both arrays are passed as quoted strings, the SMS list first and the stored notification
        // list second.
        assertEquals("window.onDeviceMsgs&&window.onDeviceMsgs(" + JSONObject.quote(bridge.readSms(30)) + "," + JSONObject.quote(notifs) + ")", js);
        assertTrue(js.contains("5000 DJF"));
    }

    @Test public void requestSmsAsksForBothPermissions() {
        bridge.requestSms();
        // The request code 42 is the one onRequestPermissionsResult checks.
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{READ_SMS, RECEIVE_SMS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void moneySmsReachesThePageWhileReadSmsIsHeld() {
        // No receiver is registered before the grant, so this message never reaches the page.
        app.sendBroadcast(sms("25377123456", "Vous avez reçu 3000 DJF"));
        assertNull(lastJs(activity));
        shadowOf(app).grantPermissions(READ_SMS, RECEIVE_SMS);
        // The result callback is invoked directly so that the activity registers its receiver.
        activity.onRequestPermissionsResult(42, new String[]{READ_SMS, RECEIVE_SMS}, new int[]{0, 0});
        app.sendBroadcast(sms("25377123456", "Vous avez reçu 3000 DJF"));
        String js = lastJs(activity);
        assertTrue(js, js.startsWith("window.onNewSms&&window.onNewSms(\"{"));
        // The sender is reported with a leading plus.
        assertTrue(js, js.contains("+25377123456") && js.contains("Vous avez reçu 3000 DJF"));
        app.sendBroadcast(sms("25377123456", "Bonjour"));
        // A message with no amount evaluates no new script, so the very same string is still the
        // last one.
        assertSame(js, lastJs(activity));
        controller.destroy();
        // destroy unregisters the receiver, and the relaunch below registers one in onCreate
        // because the permission is now held.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.sendBroadcast(sms("25377123456", "Reçu 10 FDJ"));
        assertTrue(lastJs(relaunched).contains("Reçu 10 FDJ"));
    }

    // An SMS-DELIVER PDU with no service centre, from an international sender, with a UTF-16 body
    private static Intent sms(String digits, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The length byte counts digits, not bytes; the digits are then packed two to a byte with
        // their order swapped and F appended when the count is odd, so 25377123456 becomes
        // 25377123456F and its first pair 25 is written as 0x52.
        pdu.write(0x00); pdu.write(0x04); pdu.write(digits.length()); pdu.write(0x91);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        pdu.write(0x00); pdu.write(0x08); pdu.writeBytes(new byte[]{0x62, 0x21, 0x61, 0x01, 0x02, 0x03, 0x00});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The length fits in one byte, so the UTF-16 body must be at most 255 bytes, that is at
        // most 127 characters.
        pdu.write(text.length); pdu.writeBytes(text);
        // pdus and format are the extras read when messages are parsed from an SMS_RECEIVED
        // intent.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    @Test public void moneyNotificationsAreKeptForThePage() throws Exception {
        MoneyNotificationListener listener = Robolectric.buildService(MoneyNotificationListener.class).create().get();
        // Only the notification naming an amount is kept; it is stored with address, body and
        // date, where the date is the post time of 5.
        listener.onNotificationPosted(notification("com.waafi", "Paiement de 700 FDJ reçu", 5L));
        listener.onNotificationPosted(notification("com.chat", "Salut", 6L));
        JSONArray list = new JSONArray(bridge.readNotifs());
        assertEquals(1, list.length());
        assertEquals("{\"address\":\"com.waafi\",\"body\":\"Paiement de 700 FDJ reçu\",\"date\":5}", list.getJSONObject(0).toString());
        // hasNotif becomes true only once enabled_notification_listeners names this app's listener
        // component.
        assertFalse(bridge.hasNotif());
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "dj.masruuf/dj.masruuf.MoneyNotificationListener");
        assertTrue(bridge.hasNotif());
        bridge.openNotifSettings();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    private StatusBarNotification notification(String pkg, String text, long postTime) {
        // Only the content text is set, and that is the field the listener reads through
        // EXTRA_TEXT.
        Notification n = new Notification.Builder(app, "money").setContentText(text).build();
        // The package name fills both package arguments, and postTime becomes the stored date.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, n, Process.myUserHandle(), postTime);
    }
}
