/*
 * Opens a camera barcode scanner and returns the first code it reads to the calling activity.
 * onCreate asks for the camera permission, and the BarcodePicker is built and set as the content
 * only once that permission is granted; otherwise an error dialog closes the screen. A round
 * button on the scanner overlay switches between a full-screen and a focused scanning area and
 * saves the choice for later sessions. Both a successful scan and a back press return analytics
 * JavaScript under CONCORD_EVENT_JS_KEY, and both send the same tracking data to MixPanel,
 * including how many times the mode changed and the seconds since scanning began.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.scandit.barcodepicker.BarcodePicker;
import com.scandit.barcodepicker.OnScanListener;
import com.scandit.barcodepicker.ScanOverlay;
import com.scandit.barcodepicker.ScanSession;
import com.scandit.barcodepicker.ScanSettings;
import com.scandit.barcodepicker.ScanditLicense;
import com.scandit.recognition.Barcode;

import java.util.Collections;
import java.util.List;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.generic.BarcodeScanMode;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.EventLogHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.MixPanel;
import valmeMex.valmeMex.util.SharedPrefUtils;
import valmeMex.valmeMex.util.Util;

public class ScanActivity extends BaseActivity implements OnScanListener {
    /**
     * Result extra that holds the decoded barcode data; it is set only for RESULT_OK.
     */
    public static final String SCANNED_TEXT_KEY = "text";
    /**
     * Read from the starting intent and copied back into the result unchanged, so the caller can
     * match the result to its request.
     */
    public static final String CALLBACK_EXTRA_KEY = "callback";
    /**
     * Result extra holding the JavaScript from EventLogHelper; it is set for both the scanned and
     * the cancelled result.
     */
    public static final String CONCORD_EVENT_JS_KEY = "concord_event_js";
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 0;
    private String callback;
    /**
     * Blocks any result after the first, because didScan can fire again before finish takes
     * effect.
     */
    private boolean isDone;
    private BarcodePicker picker;
    private ScanSettings settings;
    private BarcodeScanMode scanMode;
    private ImageButton scanModeButton;

    /**
     * Set in initializePicker, so getTimeSinceStart measures from when the scanner was built, not
     * from onCreate.
     */
    private long startTimestamp;
    /**
     * Read once before any taps in this session, so it shows whether a mode had been saved by an
     * earlier session.
     */
    private boolean hasChangedModeBefore;

    /**
     * Counts button taps in this session and is reported in both the scan and the cancel tracking.
     */
    private int modeChangeCounter = 0;

    private static final String SCANDIT_API_KEY = "YOUR_SCANDIT_LICENSE_KEY";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        callback = intent.getStringExtra(CALLBACK_EXTRA_KEY);
        isDone = false;

        explicitlyRequestPermission(Collections.singletonList(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE, new PermissionResultCallback() {
            @Override
            public void onPermissionResult(final int[] permissionResults, final Status status) {
                if (status.isSuccess()) {
                    // The picker, settings and scan mode exist only after this runs, which is why
                    // onResume, onPause and onBackPressed allow a null picker or scanMode.
                    initializePicker();
                } else {
                    displayErrorDialog(
                            getString(R.string.permission_not_granted_dialog_title),
                            Util.getStringWithAppName(R.string.permission_not_granted_scanner),
                            getString(R.string.permission_not_granted_ok_text),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    finish();
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface dialog) {
                                    finish();
                                }
                            });
                }
            }
        });
    }

    private void initializePicker() {
        startTimestamp = System.currentTimeMillis();
        hasChangedModeBefore = SharedPrefUtils.getInstance().hasBarcodeScannerMode();

        // Initialize the bar code recognition.
        ScanditLicense.setAppKey(SCANDIT_API_KEY);

        settings = ScanSettings.create();
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_CODABAR, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_CODE128, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_CODE39, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_DATA_MATRIX, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_EAN13, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_EAN8, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_QR, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_UPCE, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_UPCA, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_INTERLEAVED_2_OF_5, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_PDF417, true);
        settings.setSymbologyEnabled(Barcode.SYMBOLOGY_CODE93, true);

        // Lets Code 128 and Code 39 codes of 4 through 40 symbols be read.
        short[] activeSymbolCounts = new short[]{
                4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40};
        settings.getSymbologySettings(Barcode.SYMBOLOGY_CODE128).setActiveSymbolCounts(activeSymbolCounts);
        settings.getSymbologySettings(Barcode.SYMBOLOGY_CODE39).setActiveSymbolCounts(activeSymbolCounts);
        // Lets QR codes with inverted colors (light on dark) be read as well.
        settings.getSymbologySettings(Barcode.SYMBOLOGY_QR).setColorInvertedEnabled(true);

        picker = new BarcodePicker(this, settings);
        picker.setOnScanListener(this);
        ScanOverlay overlay = picker.getOverlayView();
        overlay.setCameraSwitchVisibility(2);
        overlay.setTorchEnabled(true);
        scanModeButton = new ImageButton(ScanActivity.this);
        scanModeButton.setBackgroundResource(R.drawable.round_button);
        scanModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Any mode other than FULL_SCREEN, including a null one, switches to FULL_SCREEN.
                modeChangeCounter++;
                BarcodeScanMode newMode;

                if (scanMode == BarcodeScanMode.FULL_SCREEN) {
                    newMode = BarcodeScanMode.FOCUSED_SCAN;
                } else {
                    newMode = BarcodeScanMode.FULL_SCREEN;
                }
                setScanMode(newMode);

                // Saved so that the next scanner session starts in the mode chosen last.
                SharedPrefUtils.getInstance().setBarcodeScannerMode(newMode);

            }
        });
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(dpToPixels(40), dpToPixels(40));
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonLayoutParams.setMargins(dpToPixels(15), dpToPixels(15), dpToPixels(15), dpToPixels(15));
        overlay.addView(scanModeButton, buttonLayoutParams);

        // scanMode is still null on this first call, so the early return in setScanMode cannot
        // skip it and the saved mode is always applied.
        setScanMode(SharedPrefUtils.getInstance().getBarcodeScannerMode());


        // The activity has no content view until the permission is granted and this line runs.
        setContentView(picker);
    }

    private int dpToPixels(final int dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts using the 160-dpi baseline with integer division: 40 dp on a 480-dpi screen
        // gives 40 * 480 / 160 = 120 px.
        return (dp * metrics.densityDpi) / 160;
    }

    private float getDisplayRatio() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Width over height of the current display, so it is below 1 in portrait; for example,
        // 1080 x 1920 gives 0.5625.
        return (float) metrics.widthPixels / (float) metrics.heightPixels;
    }

    private void setScanMode(final BarcodeScanMode newMode) {
        // Returning when the mode is unchanged avoids rebuilding the areas and reapplying the
        // settings.
        if (scanMode == newMode) {
            return;
        }

        scanMode = newMode;
        final RectF defaultArea = new RectF(0, 0, 1, 1);
        final RectF focusedArea;

        switch (scanMode) {
            case FULL_SCREEN:
                scanModeButton.setImageResource(R.drawable.barcode_scan_focus_icon);
                focusedArea = new RectF(0, 0, 1, 1);
                picker.getOverlayView().setViewfinderPortraitDimension(0.85f, 0.8f);
                picker.getOverlayView().setViewfinderLandscapeDimension(0.85f, 0.65f);
                break;
            case FOCUSED_SCAN:
                scanModeButton.setImageResource(R.drawable.barcode_scan_fullscreen_icon);

                float fraction = 1.f / 3.f;
                // Centers a band whose height is the display ratio times one third. For a 0.5625
                // ratio that is 0.1875, so low = 0.40625 and high = 0.59375, which gives a band
                // from (0.333, 0.406) to (0.667, 0.594).
                float low = (1.f - getDisplayRatio() * fraction) / 2.f;
                float high = (1.f + getDisplayRatio() * fraction) / 2.f;
                focusedArea = new RectF(fraction, low, 2.f * fraction, high);
                picker.getOverlayView().setViewfinderPortraitDimension(fraction, getDisplayRatio() * fraction);

                // With no ratio factor this gives the centered third square from 1/3 to 2/3 on
                // both axes.
                low = (1.f - fraction) / 2.f;
                high = (1.f + fraction) / 2.f;
                defaultArea.set(fraction, low, 2.f * fraction, high);
                picker.getOverlayView().setViewfinderLandscapeDimension(fraction, fraction);
                break;
            default:
                Logger.logDebug("Invalid BarcodeScanMode: " + scanMode);
                CrashlyticsHelper.logException(new Throwable("Invalid BarcodeScanMode: " + scanMode));
                // Returns before the settings are touched, so an unknown mode leaves the previous
                // scanning areas in place.
                return;
        }
        settings.setActiveScanningArea(1, focusedArea);
        settings.setActiveScanningArea(0, defaultArea);
        // The area changes made in settings take effect only when they are applied to the picker
        // here.
        picker.applyScanSettings(settings);
    }

    @Override
    public void didScan(final ScanSession session) {
        // If another barcode has already been scanned, we ignore the new ones.
        if (isDone) {
            return;
        }

        // Return the first newly recognized barcode to the caller.
        final List<Barcode> recognizedCodes = session.getNewlyRecognizedCodes();

        // Only the first code of the first batch is returned; any other codes in that batch are
        // dropped.
        if (0 < recognizedCodes.size()) {
            isDone = true;

            String barcodeData = recognizedCodes.get(0).getData();

            MixPanel.getInstance().trackBarcodeScan(false, scanMode.toString(), modeChangeCounter, hasChangedModeBefore, true, getTimeSinceStart());
            String js = EventLogHelper.getBarcodeScanJS(false, scanMode.toString(), modeChangeCounter, true, getTimeSinceStart());

            Intent data = new Intent();
            data.putExtra(SCANNED_TEXT_KEY, barcodeData);
            data.putExtra(CALLBACK_EXTRA_KEY, callback);
            data.putExtra(CONCORD_EVENT_JS_KEY, js);

            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // scanMode is null when back is pressed before the picker was built, so an empty string is
        // reported for it.
        MixPanel.getInstance().trackBarcodeScan(false, scanMode != null ? scanMode.toString() : "", modeChangeCounter, hasChangedModeBefore, false, getTimeSinceStart());
        String js = EventLogHelper.getBarcodeScanJS(false, scanMode != null ? scanMode.toString() : "", modeChangeCounter, false, getTimeSinceStart());

        Intent data = new Intent();
        data.putExtra(CONCORD_EVENT_JS_KEY, js);

        setResult(RESULT_CANCELED, data);
        // finish is called directly instead of super.onBackPressed, so the RESULT_CANCELED result
        // set just above is what the caller receives.
        finish();
    }

    @Override
    protected void onResume() {
        if (picker != null) {
            // Scanning starts before super.onResume and stops before super.onPause, and it is
            // skipped while no picker exists.
            picker.startScanning();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (picker != null) {
            picker.stopScanning();
        }
        super.onPause();
    }

    private float getTimeSinceStart() {
        long timestampNow = System.currentTimeMillis();
        // Converts the elapsed milliseconds to seconds as a float; for example, 2500 ms gives 2.5.
        return ((float) (timestampNow - startTimestamp)) / 1000.f;
    }
}
