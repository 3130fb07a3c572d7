package valmeMex.valmeMex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.scandit.barcodepicker.BarcodePicker;
import com.scandit.recognition.Barcode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import valmeMex.valmeMex.generic.BarcodeScanMode;
import valmeMex.valmeMex.util.SharedPrefUtils;

public class ScanActivityTest extends BridgeTestBase {

    private Intent startScan(String method) throws Exception {
        call(method, "cb('{0}')");
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    @Test
    public void scanCodeRunsTheCallbackWithTheEscapedTextAndTheEventScript() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = startScan("scanCode");
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        BarcodePicker picker = (BarcodePicker) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        BarcodeScanMode before = SharedPrefUtils.getInstance().getBarcodeScannerMode();
        picker.getOverlayView().getChildAt(0).performClick();
        BarcodeScanMode mode = SharedPrefUtils.getInstance().getBarcodeScannerMode();
        assertNotEquals(before, mode);
        picker.recognize(new Barcode(Barcode.SYMBOLOGY_QR, "it's"));

        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals("cb('it\\'s')", scripts.get(0));
        assertTrue(scripts.get(1), scripts.get(1).contains("barcodeScan") && scripts.get(1).contains(mode.name()));
    }

    @Test
    public void deniedCameraClosesAfterTheDialogAndBackCancelsWithOnlyTheScript() throws Exception {
        Intent intent = startScan("scanBarcode");
        ScanActivity denied = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        denied.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(denied.isFinishing());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        scan.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, shadowOf(scan).getResultIntent());
        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0), scripts.get(0).contains("barcodeScan"));
    }
}
