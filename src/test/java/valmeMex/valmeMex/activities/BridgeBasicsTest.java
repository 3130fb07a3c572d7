/*
 * Drives MainActivity's JavaScript bridge under Robolectric and checks the side effects: status
 * bar color, cookies, saved instance state, MixPanel fields, scripts sent back to the page,
 * localized dialog titles, the low-memory event and the Stetho dumpapp plugins. Launching, bridge
 * calls and the test url come from helpers imported from MainActivityNavigationTest. js() reads
 * the last script the web view evaluated.
 */
package valmeMex.valmeMex.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static valmeMex.valmeMex.activities.MainActivityNavigationTest.*;

import android.app.*;
import android.content.pm.ApplicationInfo;
import android.os.*;
import android.webkit.CookieManager;

import com.facebook.stetho.dumpapp.DumperContext;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.apache.commons.cli.GnuParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.debug.*;
import valmeMex.valmeMex.helpers.MixPanel;

@RunWith(RobolectricTestRunner.class)
public class BridgeBasicsTest {

    /**
     * Reads a private field of the MixPanel singleton by reflection, so a renamed field breaks
     * these tests at run time, not at compile time.
     */
    static Object mixPanel(String field) throws Exception {
        Field f = MixPanel.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(MixPanel.getInstance());
    }

    static String js(Activity a) {
        return web(a).getLastEvaluatedJavascript();
    }

    @Test
    public void settings() throws Exception {
        ActivityController<MainActivity> c = launch();
        Activity a = c.get();
        call(a, "hideLoadingView");
        assertFalse(a.findViewById(R.id.loading_view).isShown());
        call(a, "setStatusBarColor", "#112233");
        // An unparsable color is ignored: the assertion below still finds the first color,
        // 0x112233, with full alpha added as 0xff112233.
        call(a, "setStatusBarColor", "bad");
        assertEquals(0xff112233, a.getWindow().getStatusBarColor());
        call(a, "enableWebViewDebugging");
        CookieManager.getInstance().setCookie(OK, "s=1");
        call(a, "clearCookies");
        assertNull(CookieManager.getInstance().getCookie(OK));
        call(a, "setAuthCookie", "ck");
        // Opening a .pdf link starts an activity that carries the cookie set just before as its
        // extra_auth_cookie extra.
        call(a, "externalLink", OK + ".pdf");
        assertEquals("ck", shadowOf(a).getNextStartedActivity().getStringExtra("extra_auth_cookie"));
        call(a, "setMaxImageResolution", "900");
        Bundle state = new Bundle();
        // The resolution set through the bridge survives in the saved state under
        // photo_width_save_instance_key.
        c.saveInstanceState(state);
        assertEquals(900, state.getInt("photo_width_save_instance_key"));
    }

    @Test
    public void currentApp() throws Exception {
        Activity a = launch().get();
        call(a, "onJavaScriptLoaded");
        call(a, "setCurrentTemplate", "Inventory");
        call(a, "setCurrentAppGuid", "g6", true);
        assertEquals("Inventory", mixPanel("mAppName"));
        assertEquals("g6", mixPanel("mAppGuid"));
        assertTrue(js(a).endsWith("DisplayTheme"));
    }

    @Test
    public void onJavaScriptLoaded() throws Exception {
        Activity a = launch().get();
        // Called before onJavaScriptLoaded, so the bridge evaluates nothing yet and js stays null.
        call(a, "setCurrentAppGuid", "g7", false);
        call(a, "setCurrentAppGuid", "g7", false); // each waiting script keeps its own retries
        assertNull(js(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        call(a, "onJavaScriptLoaded");
        // The value the page returns to the evaluated script becomes MixPanel's user id.
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("u7");
        assertEquals("u7", mixPanel("mUserId"));
        // The theme script follows after a further 100 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(js(a).endsWith("DisplayTheme"));
    }

    @Test
    public void localization() throws Exception {
        Activity a = launch().get();
        call(a, "setGalleryEnabledForImagePicker", true);
        // Three inputs: a valid map that renames 'Add a photo', the literal undefined, and
        // malformed text. The last two bring back the default title, so a bad value resets an
        // earlier translation rather than keeping it.
        for (String t : new String[]{"{'Add a photo':'Foto'}", "undefined", "{bad"}) {
            call(a, "setNativeLocalizationStrings", t);
            call(a, "takePhoto", "cb({0})");
            assertEquals(t.startsWith("{'") ? "Foto" : "Add a photo",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }
    }

    @Test
    public void lowMemory() throws Exception {
        Activity a = launch().get();
        call(a, "onJavaScriptLoaded");
        a.onLowMemory();
        assertTrue(js(a).contains("CustomEvent('nativeLowMemory', { detail: 'LOW MEMORY' })"));
    }

    @Test
    public void dumpappPlugins() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The debuggable flag must be set first so that Application.onCreate registers the dumpapp
        // plugins this test calls.
        app.onCreate(); // registers the plugins with Stetho's dumpapp
        Activity a = launch().get();
        call(a, "onJavaScriptLoaded");
        JavascriptInterfaceDumpAppPlugin.getInstance().dump(new DumperContext(System.in, System.out, System.err,
                new GnuParser(), Arrays.asList("document.title", "=", "'x'")));
        assertEquals("document.title = 'x'", js(a));
        PageDumpAppPlugin.getInstance().dump(new DumperContext(System.in, System.out, System.err,
                new GnuParser(), Arrays.asList("reload")));
        // The reload is posted to the main thread, so it is counted only after idling.
        idle();
        assertEquals(1, web(a).getReloadInvocations());
    }
}
