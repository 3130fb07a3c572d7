/*
 * Smoke tests that each activity comes up from a bare intent: MainActivity from the launcher loads
 * its default app URL with the JeeneeAndroid bridge registered, ExternalContentActivity loads its
 * URL extra, and ScanActivity stays open when given a callback. Each activity is built through
 * Robolectric's full setup lifecycle, then its WebView shadow or finishing state is inspected.
 */
package valmeMex.valmeMex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import valmeMex.valmeMex.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {

    @Test
    public void launcherIntentLoadsTheDefaultAppAndRegistersTheBridge() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Draining the main looper lets posted startup work, such as the first page load, run
        // before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = controller.get().findViewById(R.id.appsheet_webview);
        ShadowWebView shadow = shadowOf(webView);

        String url = shadow.getLastLoadedUrl();
        assertNotNull(url);
        // The prefix holds the app version, the android flag and the placeholder app id in from=;
        // passing url as the message shows the real value on failure.
        assertTrue(url, url.startsWith(MainActivity.getAppSheetHost() + "?appver=14.6.3&android=true&from=YOUR_APPSHEET_APP_GUID"));
        assertNotNull(shadow.getJavascriptInterface("JeeneeAndroid"));
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void externalContentAndScanActivitiesLaunch() {
        Intent external = new Intent().putExtra(ExternalContentActivity.URL_EXTRA_KEY, "https://example.com/page");
        ExternalContentActivity content = Robolectric.buildActivity(ExternalContentActivity.class, external).setup().get();
        WebView webView = content.findViewById(R.id.external_content_webview);
        assertEquals("https://example.com/page", shadowOf(webView).getLastLoadedUrl());

        // The callback extra is a template whose {0} is later filled with the scanned value.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, new Intent().putExtra("callback", "cb('{0}')")).setup().get();
        assertFalse(scan.isFinishing());
    }
}
