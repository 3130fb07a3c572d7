/*
 * Checks how MainActivity chooses the app URL it loads: from the install referrer at first launch,
 * from notification, shortcut and deep-link intents, and from bridge navigation calls, plus back
 * and close handling. Each case launches or re-delivers an intent, drains the main looper, and
 * compares the WebView's last loaded URL with start(guid), the prefix built for an app id. The
 * bridge is reached by reflection, matching name and parameter count, as page script would call
 * it.
 */
package valmeMex.valmeMex.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.*;
import android.webkit.WebView;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.util.SharedPrefUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityNavigationTest {

    /**
     * GUID, in UUID form, is the id used by the referrer and /start/ link cases; OK is an address
     * on the app host, used as the target that login and url intents reach.
     */
    static final String GUID = "12345678-1234-1234-1234-123456789abc", OK = "https://www.appsheet.com/x";

    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        idle();
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowWebView web(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.appsheet_webview));
    }

    static String url(Activity a) {
        return web(a).getLastLoadedUrl();
    }

    /**
     * Prefix of every app URL: version, android flag, app id in from=, then closeAfterSync= with
     * its value left open, false or true as navigateToApp shows.
     */
    static String start(String guid) {
        return "https://www.appsheet.com?appver=14.6.3&android=true&from=" + guid + "&closeAfterSync=";
    }

    static void call(Activity a, String name, Object... args) throws Exception { // as the page would
        Object bridge = web(a).getJavascriptInterface("JeeneeAndroid");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            // Checking the parameter count as well as the name picks the overload that fits, such
            // as goBack with one boolean.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        idle();
    }

    @Test
    public void installReferrer() {
        // The first launch, with no referrer service bound, uses the placeholder app id.
        assertTrue(url(launch().get()).startsWith(start("YOUR_APPSHEET_APP_GUID")));
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        ServiceInfo service = new ServiceInfo();
        service.packageName = store.packageName;
        service.name = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
        store.services = new ServiceInfo[]{service};
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName name = new ComponentName(store.packageName, service.name);
        // Binding the referrer intent returns the stub below, so the second launch reads a
        // referrer whose utm_source is GUID and must load and store that id.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(name), name,
                new IGetInstallReferrerService.Stub() { // the Play Store's side
                    // Answers the referrer request with a Bundle whose install_referrer string
                    // carries GUID as utm_source.
                    public Bundle c(Bundle request) {
                        Bundle answer = new Bundle();
                        answer.putString("install_referrer", "utm_source=" + GUID + "&utm_medium=x");
                        return answer;
                    }
                });
        assertTrue(url(launch().get()).startsWith(start(GUID)));
        assertEquals(GUID, SharedPrefUtils.getInstance().getReferrerGuid());
    }

    /**
     * A String becomes an ACTION_VIEW intent; either form goes through onNewIntent, then the
     * loaded URL must start with head and end with tail, and an empty tail always matches.
     */
    static void open(ActivityController<MainActivity> c, Object intentOrLink, String head, String tail) {
        c.newIntent(intentOrLink instanceof Intent ? (Intent) intentOrLink
                : new Intent(Intent.ACTION_VIEW, Uri.parse((String) intentOrLink)));
        idle();
        assertTrue(url(c.get()), url(c.get()).startsWith(head) && url(c.get()).endsWith(tail));
    }

    @Test
    public void intents() {
        ActivityController<MainActivity> c = launch();
        // Notification intents carry isNotification and appGuid, and the name extra picks the
        // action.
        Intent note = new Intent().putExtra("isNotification", true).putExtra("appGuid", "n1");
        open(c, new Intent(note).putExtra("name", "OPEN_APP"), start("n1"), "");
        // A hashState starting with # is appended; without the #, nothing is appended and the URL
        // ends in "true".
        open(c, new Intent(note).putExtra("name", "DEEP_LINK").putExtra("hashState", "#v"), start("n1"), "#v");
        open(c, new Intent(note).putExtra("name", "DEEP_LINK").putExtra("hashState", "v"), start("n1"), "true");
        open(c, new Intent().putExtra("template", "t1").putExtra("createShortcut", true), start("t1"), "");
        open(c, new Intent().putExtra("appid", "t2"), start("t2"), "");
        // Custom-scheme links take the id from appGuid or appId and keep the fragment.
        open(c, "valmemex://app?appGuid=a1#h", start("a1"), "#h");
        open(c, "valmemex://open?appId=s1&createShortcut=false", start("s1"), "");
        open(c, "https://www.appsheet.com/start/" + GUID + "#s", start(GUID), "#s");
        // A login link loads its returnticket URL as given.
        open(c, "valmemex://login?returnticket=" + OK, OK, OK);
        open(c, new Intent().putExtra("url", "https://www.appsheet.com.evil.example/"), OK, OK);
        open(c, new Intent().putExtra("url", OK + "?u"), OK + "?u", "u");
        // Finishing that page must clear the WebView's history.
        web(c.get()).getWebViewClient().onPageFinished(c.get().findViewById(R.id.appsheet_webview), OK + "?u");
        assertTrue(web(c.get()).wasClearHistoryCalled());
    }

    @Test
    public void back() throws Exception {
        Activity a = launch().get();
        // Back does not navigate directly; it runs script that reports through goBack whether the
        // page has history.
        a.onBackPressed();
        assertTrue(web(a).getLastEvaluatedJavascript().contains("JeeneeAndroid.goBack(window.history.length > 1)"));
        web(a).setCanGoBack(true);
        // With canGoBack set, goBack(true) steps the WebView back once; goBack(false) shows a
        // dialog whose positive button moves the task back.
        call(a, "goBack", true);
        assertEquals(1, web(a).getGoBackInvocations());
        call(a, "goBack", false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        call(a, "closeAppSheet", "done");
        assertTrue(a.isFinishing());
    }

    @Test
    public void navigateToApp() throws Exception {
        Activity a = launch().get();
        call(a, "navigateToApp", "g1", "#a");
        // \Q and \E quote the prefix so its ? and dots are matched literally; navigateToApp sets
        // closeAfterSync to false, the AfterSync variant to true, and the hash comes last.
        assertTrue(url(a).matches("\\Q" + start("g1") + "false&\\E.*#a"));
        call(a, "navigateToAppAndCloseAfterSync", "g2", "#b");
        assertTrue(url(a).matches("\\Q" + start("g2") + "true&\\E.*#b"));
    }
}
