/*
 * Stand-in for the Scandit barcode SDK's camera view. There is no camera here: a recognised code
 * comes in through recognize(...), which plays the camera's part while scanning.
 */
package com.scandit.barcodepicker;

import android.content.Context;
import android.widget.RelativeLayout;

public class BarcodePicker extends RelativeLayout {
    private final ScanOverlay overlay;
    private ScanSettings settings;
    private OnScanListener listener;
    private boolean scanning;

    public BarcodePicker(Context context, ScanSettings settings) {
        super(context);
        this.settings = settings;
        overlay = new ScanOverlay(context);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnScanListener(OnScanListener listener) {
        this.listener = listener;
    }

    public ScanOverlay getOverlayView() {
        return overlay;
    }

    public void applyScanSettings(ScanSettings settings) {
        this.settings = settings;
    }

    public void startScanning() {
        scanning = true;
    }

    public void stopScanning() {
        scanning = false;
    }
}
