/*
 * Checks that the bridge's device jobs report back to the page through the script templates passed
 * to them: NFC scans, location updates, speech recognition and network changes. Each test feeds
 * fake device events through Robolectric shadows and compares the scripts that BridgeTestBase
 * records. In a template, {0} is replaced by the result and, for speech, {1} by a partial flag.
 */
package valmeMex.valmeMex.activities;

import static android.Manifest.permission.*;
import static android.location.LocationManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.*;
import android.net.*;
import android.nfc.*;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.webkit.WebView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.NFCManager;

public class DeviceJobsTest extends BridgeTestBase {

    @Test
    public void nfcScanRunsTheCallback() throws Exception {
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(main));
        adapter.setEnabled(true);
        call("startNFCScan", "nfc({0})");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Rebuilds the intent the adapter's foreground dispatch would deliver, then marks it as an
        // NDEF discovery.
        Intent tag = new Intent(shadowOf(adapter.getIntent()).getSavedIntent()).setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        controller.newIntent(new Intent(tag).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", "hi"))}));
        // A text record 'hi' arrives as a JSON array of record texts in place of {0}, and the scan
        // dialog closes.
        assertEquals(asList("nfc([\"hi\"])"), scripts);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        call("startNFCScan", "nfc({0})");
        // The same tag with no messages gives the no-records toast instead of a script.
        controller.newIntent(tag);
        idle();
        assertEquals(main.getString(R.string.nfc_error_no_records), ShadowToast.getTextOfLatestToast());
        call("startNFCScan", "nfc({0})");
        controller.pause();
        // Pausing the activity ends a scan that is still waiting for a tag.
        assertFalse(NFCManager.getInstance().isNdefScanInProgress());

        // Outside a scan, an NDEF intent carrying an app link loads that app in the web view,
        // keeping the guid and the fragment.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("valmemex://app?appGuid=g1#v")));
        String url = shadowOf((WebView) main.findViewById(R.id.appsheet_webview)).getLastLoadedUrl();
        assertTrue(url, url.contains("g1") && url.endsWith("#v"));
    }

    @Test
    public void locationUpdatesRunTheCallback() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        ShadowLocationManager device = shadowOf(main.getSystemService(LocationManager.class));
        device.setProviderEnabled(NETWORK_PROVIDER, true);
        // The arguments are the interval, the fastest interval and the priority; the assertion
        // shows that priority 104 becomes a low-power request on the network provider.
        call("startLocationUpdates", "loc({0})", 1000L, 500L, 104);
        assertEquals(LocationRequest.QUALITY_LOW_POWER, device.getLocationRequests(NETWORK_PROVIDER).get(0).getQuality());
        Location location = new Location(NETWORK_PROVIDER);
        location.setLatitude(1.5);
        device.simulateLocation(location);
        idle();
        call("stopLocationUpdates");
        device.simulateLocation(location);
        idle();
        // Only the update before stopLocationUpdates produced a script; the second location was
        // dropped.
        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0), scripts.get(0).startsWith("loc('{\"latitude\":1.5,\"longitude\":0.0,"));

        device.setProviderEnabled(GPS_PROVIDER, false);
        // Two passes through the settings prompt: first with GPS left off, then with it turned on.
        // The system screen returns canceled both times, so whether updates start depends on the
        // provider state rather than that code; main receives the prompt's result as request 3.
        for (boolean turnedOn : new boolean[]{false, true}) {
            call("startLocationUpdates", "loc({0})");
            Intent resolution = shadowOf(main.getApplication()).getNextStartedActivity();
            LocationSettingsActivity prompt = Robolectric.buildActivity(LocationSettingsActivity.class, resolution).setup().get();
            Intent system = shadowOf(prompt).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, system.getAction());
            device.setProviderEnabled(GPS_PROVIDER, turnedOn);
            shadowOf(prompt).receiveResult(system, Activity.RESULT_CANCELED, null);
            assertTrue(prompt.isFinishing());
            shadowOf(main).callOnActivityResult(3, shadowOf(prompt).getResultCode(), null);
        }
        // The first pass, with GPS still off, reports the error through the template.
        assertEquals("loc('{\"error\":\"Device location is off\"}')", scripts.get(1));
        location = new Location(GPS_PROVIDER);
        location.setLatitude(2.5);
        device.simulateLocation(location);
        idle();
        // After the second pass, updates run again, so the GPS fix at 2.5 adds a third script.
        assertEquals(3, scripts.size());
        assertTrue(scripts.get(2), scripts.get(2).startsWith("loc('{\"latitude\":2.5,"));
    }

    private static final String SPEECH = "sp('{0}',{1})";

    @Test
    public void speechResultsRunTheCallback() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(RECORD_AUDIO);
        call("startSpeechRecognition", SPEECH);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnPartialResults(results("it'"));
        recognizer.triggerOnResults(results("it's"));
        call("startSpeechRecognition", SPEECH);
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        call("startSpeechRecognition", SPEECH);
        controller.pause();
        // Partial results pass true as {1}, while final results and errors leave it empty; the
        // apostrophe is escaped for the quoted template. The fourth script comes from the session
        // that pause ended.
        assertEquals(asList("sp('it\\'',true)", "sp('it\\'s',)", "sp('',)", "sp('',)"), scripts);
        assertTrue(recognizer.isDestroyed());
    }

    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(asList(text)));
        return bundle;
    }

    @Test
    public void networkChangesRunTheScript() throws Exception {
        call("setOnNetworkConnectivityChangedListener", "net({0})");
        for (ConnectivityManager.NetworkCallback network : shadowOf(main.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // Each registered callback reports a loss as net(false) and a return as net(true); the
            // assertion implies exactly one callback is registered.
            network.onLost(ShadowNetwork.newInstance(1));
            network.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertEquals(asList("net(false)", "net(true)"), scripts);
    }
}
