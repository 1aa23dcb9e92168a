package dj.masruuf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.bridge.NativeBridge;
import app.bridge.NavigationBlocker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void launchLoadsThePageWithItsBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.webView;
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof NativeBridge);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof NavigationBlocker);
        System.out.println("Loaded " + shadowOf(webView).getLastLoadedUrl() + " with the bridge as Android");
    }
}
