/*
 * Covers the diagnostics screen and the Mixpanel wrapper. The first test opens DiagnosticsActivity
 * from the bridge, checks its device info text and follows its send-log button through a content
 * URI back to the log file, including that another file's path is refused. The second replaces
 * MixpanelAPI.trackMap with a recording shadow and checks the properties MixPanel adds, prefixes,
 * samples and throttles. Launching and bridge calls reuse NotificationsTest's helpers.
 */
package valmeMex.valmeMex.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static valmeMex.valmeMex.notifications.NotificationsTest.call;
import static valmeMex.valmeMex.notifications.NotificationsTest.launch;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;
import java.nio.file.*;
import java.util.*;

import valmeMex.valmeMex.activities.DiagnosticsActivity;
import valmeMex.valmeMex.activities.MainActivity;

/**
 * Instrumenting the Mixpanel package lets Robolectric swap in the Recorder shadow for its methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DiagnosticsAndAnalyticsTest.Recorder.class, instrumentedPackages = "com.mixpanel.android.mpmetrics")
public class DiagnosticsAndAnalyticsTest {

    // records the events that reach MixpanelAPI
    @Implements(MixpanelAPI.class)
    public static class Recorder {
        /**
         * Static, so it gathers events from every test that uses this shadow; tests clear it
         * before counting.
         */
        public static final List<Map<String, Object>> events = new ArrayList<>();

        @Implementation
        public void trackMap(String event, Map<String, Object> properties) {
            // Copies the map, so later changes to the caller's map don't alter what was recorded.
            events.add(new HashMap<>(properties));
        }
    }

    @Test
    public void diagnosticsShowsInfoAndMailsTheLogThroughTheProvider() throws Exception {
        MainActivity main = launch();
        call(main, "openDiagnosticsActivity");
        DiagnosticsActivity d = Robolectric.buildActivity(DiagnosticsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The layout's child 0 is the info text and child 1 the send button.
        ViewGroup root = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        String info = ((TextView) root.getChildAt(0)).getText().toString();
        assertTrue(info, info.matches("Device name: .+\nAndroid version: 15\n.*version name: 14.6.3\nDevice notification token: .+"));

        root.getChildAt(1).performClick();
        Intent chooser = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = chooser.getParcelableExtra(Intent.EXTRA_STREAM);
        // not closed: closing it needs java.io opened to Robolectric on Java 17
        String sent = new String(d.getContentResolver().openInputStream(log).readAllBytes());
        // The bytes read through the URI must match the log file, which already holds the bridge
        // call.
        assertEquals(Files.readString(Path.of(Logger.getPathToLogFile(d))), sent);
        assertTrue(sent.contains("JeeneeAndroid - openDiagnosticsActivity"));
        // Putting another file's path into the URI must throw FileNotFoundException, so the
        // provider refuses paths other than the log's.
        Path other = Files.writeString(d.getFilesDir().toPath().resolve("other.txt"), "secret");
        assertThrows(FileNotFoundException.class,
                () -> d.getContentResolver().openInputStream(log.buildUpon().path(other.toString()).build()));
    }

    @Test
    public void mixPanelAddsBasicPropertiesAndAppliesItsRules() throws Exception {
        MainActivity main = launch();
        call(main, "setCurrentTemplate", "Shop");
        call(main, "setCurrentAppGuid", "app5", false);
        MixPanel mp = MixPanel.getInstance(); // made with a real MixpanelAPI
        // nextInt returns 0, 1, 0, 1 in turn, fixing which sampled event is kept.
        ReflectionHelpers.setField(mp, "rnd", new Random() {
            int n;
            @Override
            public int nextInt(int bound) {
                return n++ % 2; // sampled in, then out
            }
        });
        List<Map<String, Object>> events = Recorder.events;
        events.clear();
        // Worked example: Color becomes zColor, zKeep and App Name stay as given, and the wrapper
        // adds zApp Name "Shop" and zApp Guid "app5".
        mp.trackEvent("Tap", Map.of("Color", "red", "App Name", "x", "zKeep", 1));
        assertEquals(Map.of("zApp Name", "Shop", "zApp Guid", "app5", "zColor", "red",
                "App Name", "x", "zKeep", 1), events.get(0));
        // The first "read timeout" is kept with zsample factor 1000 and the second dropped;
        // "Timeout" is not sampled and records its message, giving three events.
        mp.trackException(new Exception("read timeout"));
        mp.trackException(new Exception("read timeout"));
        mp.trackException(new Exception("Timeout"));
        assertEquals(1000, events.get(1).get("zsample factor"));
        assertEquals("Timeout", events.get(2).get("zMessage"));
        assertEquals(3, events.size());
        events.clear();
        // Of 51 low-memory calls only two are sent, carrying counters 1 and 51.
        for (int i = 0; i < 51; i++) {
            mp.trackLowMemory("Main");
        }
        assertEquals(List.of(1, 51), List.of(events.get(0).get("zEvent Counter"), events.get(1).get("zEvent Counter")));
        // 2345678 bytes over 1,000,000 rounds to "2.35" MB; a size of 0 leaves the key out.
        mp.trackVideoTaken(true, 7, 2345678, false);
        mp.trackVideoTaken(true, 7, 0, false);
        assertEquals("2.35", events.get(2).get("zFile size [MB]"));
        assertFalse(events.get(3).containsKey("zFile size [MB]"));
    }
}
