/*
 * Stand-in for the Scandit barcode SDK's camera view. There is no camera here: a recognised code
 * comes in through recognize(...), which plays the camera's part while scanning.
 */
package com.scandit.barcodepicker;

import android.content.Context;
import android.widget.RelativeLayout;

import com.scandit.recognition.Barcode;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * The camera's part: codes seen in one frame. While scanning, those whose symbology is enabled
     * reach the scan listener as one session.
     */
    public void recognize(Barcode... codes) {
        if (!scanning || listener == null) {
            return;
        }
        List<Barcode> recognized = new ArrayList<>();
        for (Barcode code : codes) {
            if (settings.isSymbologyEnabled(code.getSymbology())) {
                recognized.add(code);
            }
        }
        listener.didScan(new ScanSession(recognized));
    }
}
