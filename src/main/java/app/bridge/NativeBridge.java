/*
 * Exposes native methods to page JavaScript through JavascriptInterface. Methods that return a
 * value run synchronously on the bridge thread. Actions that need the UI wrap an operation number
 * in BridgeActionTask or BridgeUrlTask, post it with runOnUiThread, and report back later through
 * window callbacks. pendingFileContent and licenseCode are state shared with MainActivity.
 */
package app.bridge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import dj.masruuf.MainActivity;
import dj.masruuf.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

// JavaScript Bridge
public final class NativeBridge {
    public final MainActivity activity;
    public NativeBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface public boolean rooted() {
        try {
            // Returns true at the first sign found: test-keys build tags, a file at one of the
            // listed paths, or one of three installed package names; any error yields false.
            String tags = android.os.Build.TAGS;
            if (tags != null && tags.contains("test-keys")) return true;
            String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su" };
            for (String p : paths) if (new java.io.File(p).exists()) return true;
            for (String p : new String[]{"com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser"}) {
                // getPackageInfo throws when the package is absent, so reaching return means it is
                // installed.
                try { activity.getPackageManager().getPackageInfo(p, 0); return true; } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return false;
    }

    @JavascriptInterface public String seal(String plainText) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates a fresh one on each call, and getIV reads
            // it back.
            c.init(Cipher.ENCRYPT_MODE, MainActivity.getVaultKey(activity));
            byte[] iv = c.getIV(); 
            byte[] ct = c.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // Output is K1:base64(iv):base64(ciphertext), all NO_WRAP; standard Base64 has no
            // colon, so unseal can split it back into exactly three fields.
            return "K1:" + Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
        } catch (Exception e) { return null; }
    }

    @JavascriptInterface public String unseal(String sealed) {
        try {
            String[] parts = sealed.split(":");
            // A wrong prefix, wrong field count, or failed decryption from a different key or
            // altered data returns null instead of throwing to the page.
            if (parts.length != 3 || !"K1".equals(parts[0])) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, MainActivity.getVaultKey(activity), new GCMParameterSpec(128, Base64.decode(parts[1], Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(parts[2], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }

    @JavascriptInterface public boolean hasNotif() {
        String enabled = Settings.Secure.getString(activity.getContentResolver(), "enabled_notification_listeners");
        // The setting is a colon-separated list of component names, so a substring match on the
        // package name shows whether the listener is enabled.
        return enabled != null && enabled.contains(activity.getPackageName());
    }

    @JavascriptInterface public void openNotifSettings() { activity.runOnUiThread(new BridgeActionTask(this, 0)); }

    /**
     * Every call starts a new thread, and the results arrive later through window.onDeviceMsgs,
     * not as a return value.
     */
    @JavascriptInterface public void readAllAsync(final int days) { new Thread(new SmsReadTask(this, days), "masruuf-lecture").start(); }
    @JavascriptInterface public String readNotifs() { return activity.getSharedPreferences("masruuf_notifs", 0).getString("list", "[]"); }

    @JavascriptInterface public String readSms(int days) {
        JSONArray out = new JSONArray();
        if (!activity.hasSmsPermission()) return out.toString();
        // days is clamped to 1..400 and multiplied as a long, since 400 days is 34,560,000,000 ms,
        // beyond int range; days of 0 or less gives a one-day window of now minus 86,400,000.
        long min = System.currentTimeMillis() - (long) Math.max(1, Math.min(days, 400)) * 86400000L;
        try (Cursor cur = activity.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[]{"address","body","date"}, "date > ?", new String[]{String.valueOf(min)}, "date DESC")) {
            if (cur == null) return out.toString();
            int count = 0;
            // Only rows that shouldForwardSms accepts count toward the 3000 cap, and the date DESC
            // order keeps the newest first.
            while (cur.moveToNext() && count < 3000) {
                try {
                    String addr = cur.getString(0), body = cur.getString(1);
                    long d = cur.getLong(2);
                    if (!MainActivity.shouldForwardSms(addr, body)) continue;
                    JSONObject o = new JSONObject();
                    // A null address is stored as an empty string, and a row that throws is
                    // skipped without stopping the rest.
                    o.put("address", addr == null ? "" : addr); o.put("body", body); o.put("date", d);
                    out.put(o); count++;
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return out.toString();
    }

    /**
     * Operation 3 reaches BridgeActionTask's default branch, the SMS permission request.
     */
    @JavascriptInterface public void requestSms() { activity.runOnUiThread(new BridgeActionTask(this, 3)); }

    @JavascriptInterface public boolean hasSms() { return activity.hasSmsPermission(); }
    @JavascriptInterface public void openFile() { activity.runOnUiThread(new BridgeActionTask(this, 1)); }
    @JavascriptInterface public void deviceUnlock() { activity.runOnUiThread(new BridgeActionTask(this, 2)); }

    @JavascriptInterface public boolean deviceSecure() {
        android.app.KeyguardManager kg = (android.app.KeyguardManager) activity.getSystemService(android.content.Context.KEYGUARD_SERVICE);
        return kg != null && kg.isDeviceSecure();
    }

    @JavascriptInterface public void share(String text) { activity.runOnUiThread(new BridgeUrlTask(this, text, 2)); }

    @JavascriptInterface public String takePendingLicense() {
        // Read and clear: the code is handed out once, and later calls return "" until licenseCode
        // is set again.
        String code = activity.licenseCode; activity.licenseCode = null;
        return code == null ? "" : code;
    }

    @JavascriptInterface public void openUrl(String url) {
        // Only URLs that start with one of four fixed https prefixes are opened; null or anything
        // else is dropped silently.
        if (url == null || (!url.startsWith("https://licensing.example/") && !url.startsWith("https://pages.example/site/") && !url.startsWith("https://vendor.example/") && !url.startsWith("https://app.vendor.example/"))) return;
        activity.runOnUiThread(new BridgeUrlTask(this, url, 0));
    }

    @JavascriptInterface public void whatsapp(String text) { activity.runOnUiThread(new BridgeUrlTask(this, text, 3)); }

    @JavascriptInterface public void saveFile(String name, String json) {
        // The content is stored before the picker launches so it is in place when the chosen
        // document comes back; BridgeUrlTask clears it if the launch fails.
        activity.pendingFileContent = json;
        activity.runOnUiThread(new BridgeUrlTask(this, name, 1));
    }

    // Short per-device key hashed from the Android ID
    @JavascriptInterface public String deviceKey() {
        try {
            String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Returns "" for a missing or empty ID or for one fixed ID value, so the page can
            // treat "" as no usable key.
            if (id == null || id.isEmpty() || "9774d56d682e549c".equals(id)) return "";
            byte[] h = MessageDigest.getInstance("SHA-256").digest(("masruuf-licence:" + id).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Keeps the first 10 digest bytes as 20 lowercase hex characters; & 0xff stops
            // negative bytes from sign-extending, so byte -1 prints as ff.
            for (int i = 0; i < 10; i++) sb.append(String.format("%02x", h[i] & 0xff));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    @JavascriptInterface public void copy(String text) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Masruuf", text));
    }

    @JavascriptInterface public String store() {
        try { return activity.getString(R.string.store); } catch (Exception e) { return "site"; }
    }
}
