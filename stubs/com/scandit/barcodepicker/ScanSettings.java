/*
 * Stand-in for the Scandit barcode SDK: which symbologies are enabled and where the camera looks.
 */
package com.scandit.barcodepicker;

import android.graphics.RectF;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

public class ScanSettings {
    private final Set<Integer> enabledSymbologies = new HashSet<>();
    private final SparseArray<SymbologySettings> symbologySettings = new SparseArray<>();
    private final SparseArray<RectF> activeScanningAreas = new SparseArray<>();

    public static ScanSettings create() {
        return new ScanSettings();
    }

    public void setSymbologyEnabled(int symbology, boolean enabled) {
        if (enabled) {
            enabledSymbologies.add(symbology);
        } else {
            enabledSymbologies.remove(symbology);
        }
    }

    public boolean isSymbologyEnabled(int symbology) {
        return enabledSymbologies.contains(symbology);
    }

    public SymbologySettings getSymbologySettings(int symbology) {
        SymbologySettings settings = symbologySettings.get(symbology);
        if (settings == null) {
            settings = new SymbologySettings();
            symbologySettings.put(symbology, settings);
        }
        return settings;
    }

    /**
     * Areas are only stored: BarcodePicker.recognize here filters by enabled symbology alone,
     * while the SDK decodes only codes inside the active area.
     */
    public void setActiveScanningArea(int orientation, RectF area) {
        activeScanningAreas.put(orientation, new RectF(area));
    }

    public RectF getActiveScanningArea(int orientation) {
        return activeScanningAreas.get(orientation);
    }
}
