/*
 * Base for the bridge tests. Each test starts with MainActivity launched and its page marked
 * loaded, and every script the web view evaluates is recorded in order. call invokes bridge
 * methods by name through reflection, then runs pending main-thread work.
 */
package valmeMex.valmeMex.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

import valmeMex.valmeMex.R;

/** MainActivity with its page loaded, the scripts it runs and its bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTestBase.ScriptLog.class)
public abstract class BridgeTestBase {
    /**
     * Static so the shadow can reach it; launch clears it, so each test sees only its own scripts.
     */
    static final List<String> scripts = new ArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String js, ValueCallback<String> callback) {
            // Records the script instead of running it, and never invokes the callback.
            scripts.add(js);
        }
    }

    @Before
    public void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        main = controller.get();
        call("onJavaScriptLoaded");
        // Cleared after onJavaScriptLoaded so its start-up scripts don't show up in assertions.
        scripts.clear();
    }

    void call(String name, Object... args) throws Exception {
        Object bridge = shadowOf((WebView) main.findViewById(R.id.appsheet_webview)).getJavascriptInterface("JeeneeAndroid");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            // Every declared method with this name and argument count is invoked, and the
            // arguments are passed as given, so a boxed 1000L fits a long parameter.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
