/*
 * Tests topic subscription, token delivery and push messages through MainActivity's bridge and
 * FirebaseMessageService. launch and call are public so other test classes reuse them. Work done
 * off the main thread is awaited by polling the last evaluated script or the topics set read by
 * reflection from the FirebaseMessaging instance, while Recorder counts the analytics events.
 */
package valmeMex.valmeMex.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.*;
import java.util.function.BooleanSupplier;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.DiagnosticsAndAnalyticsTest.Recorder;
import valmeMex.valmeMex.helpers.DiagnosticsHelper;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Recorder.class, instrumentedPackages = "com.mixpanel.android.mpmetrics")
public class NotificationsTest {

    /**
     * Every caller gets an activity whose page is already marked loaded.
     */
    public static MainActivity launch() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        call(a, "onJavaScriptLoaded");
        return a;
    }

    /**
     * Matches on name only and invokes each method of that name, then drains the looper.
     */
    public static void call(MainActivity a, String name, Object... args) throws Exception {
        Object bridge = shadowOf((WebView) a.findViewById(R.id.appsheet_webview)).getJavascriptInterface("JeeneeAndroid");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String script(MainActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.appsheet_webview)).getLastEvaluatedJavascript();
    }

    /**
     * Up to 100 polls at 50 ms, about 5 s, idling between them; fails if the condition is still
     * false.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static Set<String> topics() {
        return ReflectionHelpers.getField(FirebaseMessaging.getInstance(), "topics");
    }

    @Test
    public void subscribeToAppsSubscribesNewGuidsAndDropsUnheldOnes() throws Exception {
        MainActivity a = launch();
        // Setting the current app subscribes its id as a topic next to "all".
        call(a, "setCurrentAppGuid", "cur", false);
        assertTrue(topics().containsAll(List.of("all", "cur")));
        Recorder.events.clear();
        // Group g1 lists a, b, a, cur: the duplicate a counts once and cur is already held, so 2
        // new subscriptions are reported and recorded.
        call(a, "subscribeToApps", "g1", "[\"a\",\"b\",\"a\",\"cur\"]");
        await(() -> "JeeneeBrowserAPI.log.appSubscription(2)".equals(script(a)));
        assertTrue(topics().containsAll(List.of("a", "b")));
        assertEquals(2, Recorder.events.get(0).get("zSubscription Count"));

        MainActivity b = launch(); // a new store on the same database
        call(b, "subscribeToApps", "g2", "[\"b\",\"c\"]");
        // g2 adds b and c, but b is already held, so 1 is reported.
        await(() -> "JeeneeBrowserAPI.log.appSubscription(1)".equals(script(b)));
        // Emptying g1 drops a, which no group holds now; b stays through g2 and cur as the current
        // app, and no third event is recorded.
        call(b, "subscribeToApps", "g1", "[]");
        await(() -> !topics().contains("a"));
        assertTrue(topics().containsAll(List.of("b", "c", "cur")));
        assertEquals(2, Recorder.events.size());
    }

    @Test
    public void tokenReachesTheScriptAndTheDiagnostics() throws Exception {
        MainActivity a = launch();
        ReflectionHelpers.setStaticField(FirebaseTokenContainer.class, "instance", null);
        assertTrue(DiagnosticsHelper.getAllDiagnosticInfoAsString(a).endsWith("token: <none>"));
        // {0}, {1} and {2} are filled with the token, "true" and the current app id, each
        // single-quoted.
        call(a, "setOnTokenRefreshListener", "t({0},{1},{2})");
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals("t('" + token + "','true','YOUR_APPSHEET_APP_GUID')", script(a));
        assertTrue(DiagnosticsHelper.getAllDiagnosticInfoAsString(a).endsWith("token: " + token));
        // A new token from the messaging service goes through the same registered template.
        Robolectric.setupService(FirebaseMessageService.class).onNewToken("renewed");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("t('renewed','true','YOUR_APPSHEET_APP_GUID')", script(a));
    }

    @Test
    public void syncRequiredMessageRunsTheScriptWithTheAppGuid() throws Exception {
        MainActivity a = launch();
        call(a, "setOnSyncRequiredListener", "sync({0})");
        FirebaseMessageService service = Robolectric.setupService(FirebaseMessageService.class);
        Recorder.events.clear();
        // SYNC_REQUIRED fills the template with the message's appGuid; another name leaves the
        // script unchanged, yet each message records one event.
        service.onMessageReceived(new RemoteMessage(Map.of("name", "SYNC_REQUIRED", "appGuid", "g1")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sync('g1')", script(a));
        service.onMessageReceived(new RemoteMessage(Map.of("name", "OTHER", "appGuid", "g2")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sync('g1')", script(a));
        assertEquals(2, Recorder.events.size());
    }
}
