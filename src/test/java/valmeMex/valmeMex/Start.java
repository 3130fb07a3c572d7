/*
 * Robolectric smoke run. It starts MainActivity with a launcher intent, drives it through create,
 * start and resume, and runs queued main-thread work. It then prints the url the web view last
 * loaded and whether a JavaScript interface named JeeneeAndroid is registered. It asserts nothing,
 * so it fails only when launching throws.
 */
package valmeMex.valmeMex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valmeMex.valmeMex.activities.MainActivity;

/**
 * Starts the app as its launcher would and prints what the web view loaded and the bridge's name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.appsheet_webview);
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("bridge: " + (shadowOf(webView).getJavascriptInterface("JeeneeAndroid") != null ? "JeeneeAndroid" : "none"));
    }
}
