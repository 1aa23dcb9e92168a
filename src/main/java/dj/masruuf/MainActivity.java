/*
 * The app's start: shows the page in a WebView with NativeBridge as its `Android` interface, routes
 * back gestures, picker and prompt results, the SMS permission and licence links to the page, and
 * holds the helpers that the bridge classes share.
 */
package dj.masruuf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Base64;
import android.webkit.WebView;

import app.bridge.BackCallbackRegistrar;
import app.bridge.BackPressHandler;
import app.bridge.NativeBridge;
import app.bridge.NavigationBlocker;
import app.bridge.ScriptEvaluator;
import app.bridge.SmsReceiver;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class MainActivity extends Activity {
    // An amount in Djibouti francs: digits with DJF or FDJ on either side, a space allowed between.
    private static final Pattern MONEY = Pattern.compile("(?i)\\d\\s?(djf|fdj)\\b|\\b(djf|fdj)\\s?\\d");

    /**
     * Public so the bridge classes and the tests can reach it; it is created in onCreate, so it is
     * null before that.
     */
    public WebView webView;
    /**
     * Holds the text waiting for the save picker's answer; case 44 of onActivityResult writes it
     * to the chosen document and then sets it back to null, whether or not the write worked.
     */
    public String pendingFileContent;
    /**
     * The code from the latest licence link; a later licence link replaces it, and the test shows
     * takePendingLicense hands it over once and returns an empty string after that.
     */
    public String licenseCode;
    /**
     * Non-null exactly while the receiver is registered, which lets registerSmsReceiver skip a
     * second registration and lets onDestroy unregister only what was registered.
     */
    private SmsReceiver smsReceiver;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch link is read before the page loads, so a licence code is already waiting when
        // the page asks for it.
        takeLicence(getIntent());
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches the bridge under the name Android, and the tests look it up by that
        // same name.
        webView.addJavascriptInterface(new NativeBridge(this), "Android");
        webView.setWebViewClient(new NavigationBlocker());
        BackCallbackRegistrar.registerBackCallback(getOnBackInvokedDispatcher(), new BackPressHandler(this));
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
        // The SMS receiver is registered at launch only if READ_SMS is already granted; otherwise
        // it waits for onRequestPermissionsResult.
        if (hasSmsPermission()) registerSmsReceiver();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        takeLicence(intent);
    }

    // A masruuf://licence?code=… link leaves its code for NativeBridge.takePendingLicense
    private void takeLicence(Intent intent) {
        Uri link = intent.getData();
        if (link != null && "masruuf".equals(link.getScheme()) && "licence".equals(link.getHost())) licenseCode = link.getQueryParameter("code");
    }

    @Override protected void onDestroy() {
        // Unregistering a receiver that is not registered throws, so this runs only when one was
        // registered, and the field is cleared afterwards.
        if (smsReceiver != null) { unregisterReceiver(smsReceiver); smsReceiver = null; }
        super.onDestroy();
    }

    private void registerSmsReceiver() {
        if (smsReceiver != null) return;
        smsReceiver = new SmsReceiver(this);
        // The receiver is exported so that the system's SMS_RECEIVED broadcast, sent from outside
        // the app, can reach it.
        registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), RECEIVER_EXPORTED);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 42 is the request code for the SMS permission request; only READ_SMS is checked here,
        // not RECEIVE_SMS.
        if (requestCode == 42 && hasSmsPermission()) registerSmsReceiver();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // doc is null when the picker was cancelled or returned no data, and each branch below
        // treats that as a failure.
        Uri doc = resultCode == RESULT_OK && data != null ? data.getData() : null;
        switch (requestCode) {
            // 43 is the device credential prompt; it reports true only for RESULT_OK and does not
            // use doc.
            case 43: runJs("window.onDeviceUnlock&&window.onDeviceUnlock(" + (resultCode == RESULT_OK) + ")"); break;
            case 44: {
                boolean saved = false;
                if (doc != null) {
                    try (OutputStream out = getContentResolver().openOutputStream(doc)) {
                        // Any failure to open or write leaves saved false, including a null
                        // pendingFileContent, because the exception is swallowed.
                        out.write(pendingFileContent.getBytes(StandardCharsets.UTF_8));
                        saved = true;
                    } catch (Exception ignored) {}
                }
                // The text is cleared in every case, so a later save cannot write stale content.
                pendingFileContent = null;
                runJs("window.onFileSaved&&window.onFileSaved(" + saved + ")");
                break;
            }
            case 45: {
                String text = null;
                if (doc != null) {
                    try (InputStream in = getContentResolver().openInputStream(doc)) {
                        // JSONObject.quote turns the text into a quoted and escaped string literal
                        // that can sit inside the call, so {"note":"payé"} arrives as
                        // "{\"note\":\"payé\"}"; on any failure text stays null and the page
                        // receives null.
                        text = JSONObject.quote(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    } catch (Exception ignored) {}
                }
                runJs("window.onFileOpened&&window.onFileOpened(" + text + ")");
                break;
            }
        }
    }

    /**
     * The script is posted to the UI thread, so callers on other threads can use this method.
     */
    public void runJs(String js) { runOnUiThread(new ScriptEvaluator(this, js, 0)); }

    public boolean hasSmsPermission() { return checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED; }

    // The vault's AES key, made once and kept in the app's private preferences
    public static synchronized SecretKey getVaultKey(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("masruuf_vault", Context.MODE_PRIVATE);
        String stored = prefs.getString("key", null);
        if (stored != null) return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        prefs.edit().putString("key", Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
        return key;
    }

    // Offers the text to any app that takes plain text; a failed launch is swallowed
    public static void sendReport(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        try { context.startActivity(Intent.createChooser(send, null)); } catch (Exception ignored) {}
    }

    /**
     * address is ignored and only the body is tested: "5000 DJF" matches a digit, a space, then
     * DJF, and "FDJ 300" matches the other order; "compte DJF" has no digit next to the currency,
     * so it fails, and a null body returns false.
     */
    public static boolean shouldForwardSms(String address, String body) { return body != null && MONEY.matcher(body).find(); }
}
