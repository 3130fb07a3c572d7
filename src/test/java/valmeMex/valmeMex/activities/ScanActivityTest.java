/*
 * Runs a barcode scan round trip: scanCode starts ScanActivity for a result, the test grants the
 * camera permission, toggles the scan mode from the picker overlay, feeds in a recognized code and
 * hands the result back to MainActivity. It then checks, in order, the scripts the base class
 * collects: the filled callback and an event naming the mode, and after backing out, one more
 * event.
 */
package valmeMex.valmeMex.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;

import com.scandit.barcodepicker.BarcodePicker;
import com.scandit.recognition.Barcode;

import org.junit.Test;
import org.robolectric.Robolectric;

import valmeMex.valmeMex.generic.BarcodeScanMode;
import valmeMex.valmeMex.util.SharedPrefUtils;

public class ScanActivityTest extends BridgeTestBase {

    @Test
    public void scanRunsTheCallbackAndTheEventScript() throws Exception {
        call("scanCode", "cb('{0}')");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        // The picker is the first child of the activity's content view.
        BarcodePicker picker = (BarcodePicker) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        BarcodeScanMode before = SharedPrefUtils.getInstance().getBarcodeScannerMode();
        // Clicking the overlay's first child changes the stored scan mode.
        picker.getOverlayView().getChildAt(0).performClick();
        BarcodeScanMode mode = SharedPrefUtils.getInstance().getBarcodeScannerMode();
        assertNotEquals(before, mode);
        // The value holds a quote, which comes out as \' inside the single-quoted callback.
        picker.recognize(new Barcode(Barcode.SYMBOLOGY_QR, "it's"));
        // Robolectric does not pass results between separately built activities, so the result is
        // delivered by hand.
        shadowOf(main).receiveResult(intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("cb('it\\'s')", scripts.get(0));
        assertTrue(scripts.get(1), scripts.get(1).contains("barcodeScan") && scripts.get(1).contains(mode.name()));

        scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        // Backing out without a code adds exactly one script, which names the mode.
        scan.onBackPressed();
        shadowOf(main).receiveResult(intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals(3, scripts.size());
        assertTrue(scripts.get(2), scripts.get(2).contains(mode.name()));
    }
}
