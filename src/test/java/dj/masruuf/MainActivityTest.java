/*
 * Robolectric tests for MainActivity and its NativeBridge. Each test gets a fresh activity from
 * launch, and the bridge is fetched from the WebView's registered interfaces. The picker and
 * prompt tests complete a round trip: the bridge starts an activity for a result, answer feeds a
 * result back through onActivityResult, and lastJs runs the queued main-looper work so the
 * resulting page call can be checked. bridgeOf and lastJs are static because MoneyMessagesTest
 * reuses them.
 */
package dj.masruuf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewRootImpl;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.bridge.NativeBridge;
import app.bridge.NavigationBlocker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowViewRootImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private NativeBridge bridge;

    @Before public void launch() {
        // The manifest opts in to back callbacks, but Debian's aapt cannot compile that attribute.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        // setup takes the activity through create, start and resume, so the WebView, the bridge
        // and the back callback all exist before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = bridgeOf(activity);
    }

    /**
     * Returns the object registered under the name Android, which is the instance the page would
     * call.
     */
    static NativeBridge bridgeOf(MainActivity activity) { return (NativeBridge) shadowOf(activity.webView).getJavascriptInterface("Android"); }

    @Test public void launchLoadsThePageWithItsBridge() {
        WebView webView = activity.webView;
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof NavigationBlocker);
        System.out.println("Loaded " + shadowOf(webView).getLastLoadedUrl() + " with " + bridge + " as Android");
    }

    @Test public void backGoesBackInHistoryElseMovesTheTaskToBack() {
        // The view root is given window focus before any back key events are sent through it.
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        shadowOf(activity.webView).setCanGoBack(true);
        // With history available, one press goes back once and the task stays in front; with no
        // history, the next press moves the task to the back while the activity keeps running
        // rather than finishing.
        pressBack(root);
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(activity.webView).setCanGoBack(false);
        pressBack(root);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    private static void pressBack(ViewRootImpl root) {
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back handling runs as a posted callback, so the main looper is idled before the results
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void linkTapsAreCancelled() {
        // Even with a null request the client returns true, which means every navigation is
        // cancelled.
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, (WebResourceRequest) null));
    }

    @Test public void sealedTextUnsealsAfterARestartAndAlteredOrForeignTextDoesNot() {
        // Sealed text has the form K1:a:b; flipping the low bit of the first byte of the third
        // part, or changing the prefix to K2, makes unseal return null, while a second activity's
        // bridge still unseals the original text.
        String sealed = bridge.seal("Solde 5000 DJF");
        assertTrue(sealed.startsWith("K1:"));
        assertEquals("Solde 5000 DJF", bridgeOf(Robolectric.buildActivity(MainActivity.class).setup().get()).unseal(sealed));
        String[] parts = sealed.split(":");
        byte[] data = Base64.getDecoder().decode(parts[2]);
        data[0] ^= 1;
        assertNull(bridge.unseal("K1:" + parts[1] + ":" + Base64.getEncoder().encodeToString(data)));
        assertNull(bridge.unseal("K2:" + parts[1] + ":" + parts[2]));
    }

    @Test public void storeComesFromTheResource() {
        assertEquals("site", bridge.store());
    }

    @Test public void openUrlOpensAllowedLinksOnly() {
        // Only the allowed link starts an ACTION_VIEW; the second URL starts nothing, so
        // getNextStartedActivity returns null.
        bridge.openUrl("https://pages.example/site/aide");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://pages.example/site/aide", view.getDataString());
        bridge.openUrl("https://other.example/site/aide");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void shareOffersTheTextInAChooser() {
        bridge.share("Rapport");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser carries the send intent it wraps in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Rapport", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void whatsappOpensTheLinkWithTheEncodedText() {
        // The text is percent-encoded: ':' becomes %3A, a space becomes %20 rather than '+', and
        // '&' becomes %26.
        bridge.whatsapp("Total: 5 000 DJF & plus");
        assertEquals(Uri.parse("https://wa.me/10000000000?text=Total%3A%205%20000%20DJF%20%26%20plus"),
            shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test public void copyPutsTheTextOnTheClipboard() {
        bridge.copy("K1:abc");
        assertEquals("K1:abc", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void deviceKeyIsTwentyHexCharactersForASetAndroidId() {
        // With no ANDROID_ID set the key is an empty string; once an ID is set, the key is 20
        // lowercase hex characters.
        assertEquals("", bridge.deviceKey());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3c2b1a09e8d7c6");
        assertTrue(bridge.deviceKey().matches("[0-9a-f]{20}"));
    }

    @Test public void rootedSeesTestKeys() {
        ShadowBuild.setTags("release-keys");
        assertFalse(bridge.rooted());
        ShadowBuild.setTags("test-keys");
        assertTrue(bridge.rooted());
    }

    @Test public void licenceLinkHandsItsCodeOnce() {
        // A launch without a link yields an empty string; a licence link's code is handed over
        // once, and a new intent delivered to the same activity supplies a fresh code.
        assertEquals("", bridge.takePendingLicense());
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("masruuf://licence?code=AB12"))).setup();
        NativeBridge linked = bridgeOf(opened.get());
        assertEquals("AB12", linked.takePendingLicense());
        assertEquals("", linked.takePendingLicense());
        opened.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("masruuf://licence?code=CD34")));
        assertEquals("CD34", linked.takePendingLicense());
    }

    /**
     * Provides scratch files that the pickers return as chosen documents.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static String lastJs(MainActivity activity) {
        // Idling runs the ScriptEvaluator that runJs posted; the result is null if no script has
        // been evaluated yet.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private void answer(int resultCode, File document) {
        // Takes the intent the bridge started for a result and answers it; a null document means
        // no data Uri is returned, so onActivityResult sees doc as null.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, resultCode, document == null ? null : new Intent().setData(Uri.fromFile(document)));
    }

    @Test public void saveWritesTheChosenDocumentOrReportsFalse() throws Exception {
        File document = folder.newFile();
        // The é checks that the content is written as UTF-8; a cancelled save reports false, and
        // the pending text is cleared after both outcomes.
        bridge.saveFile("masruuf.json", "{\"solde\":\"5000 DJF é\"}");
        answer(Activity.RESULT_OK, document);
        assertEquals("{\"solde\":\"5000 DJF é\"}", new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8));
        assertEquals("window.onFileSaved&&window.onFileSaved(true)", lastJs(activity));
        assertNull(activity.pendingFileContent);
        bridge.saveFile("masruuf.json", "{}");
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("window.onFileSaved&&window.onFileSaved(false)", lastJs(activity));
        assertNull(activity.pendingFileContent);
    }

    @Test public void openHandsThePageTheDocumentsTextOrNull() throws Exception {
        File document = folder.newFile();
        Files.write(document.toPath(), "{\"note\":\"payé\"}".getBytes(StandardCharsets.UTF_8));
        bridge.openFile();
        answer(Activity.RESULT_OK, document);
        // The document text arrives as a single quoted string literal with its inner quotes
        // escaped.
        assertEquals("window.onFileOpened&&window.onFileOpened(\"{\\\"note\\\":\\\"payé\\\"}\")", lastJs(activity));
        bridge.openFile();
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("window.onFileOpened&&window.onFileOpened(null)", lastJs(activity));
    }

    @Test public void deviceUnlockReportsTheCredentialPromptsResult() {
        // On a device with no secure lock, no prompt is started and false is reported at once;
        // once the device is secure, RESULT_OK gives true and a cancel gives false.
        assertFalse(bridge.deviceSecure());
        bridge.deviceUnlock();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("window.onDeviceUnlock&&window.onDeviceUnlock(false)", lastJs(activity));
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertTrue(bridge.deviceSecure());
        bridge.deviceUnlock();
        answer(Activity.RESULT_OK, null);
        assertEquals("window.onDeviceUnlock&&window.onDeviceUnlock(true)", lastJs(activity));
        bridge.deviceUnlock();
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("window.onDeviceUnlock&&window.onDeviceUnlock(false)", lastJs(activity));
    }
}
