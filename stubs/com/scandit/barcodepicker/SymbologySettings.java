/*
 * Stand-in for the Scandit barcode SDK: the settings of one symbology.
 */
package com.scandit.barcodepicker;

public class SymbologySettings {
    private short[] activeSymbolCounts;
    private boolean colorInvertedEnabled;

    /**
     * Stored only; scans here ignore it, unlike the SDK's length filter.
     */
    public void setActiveSymbolCounts(short[] counts) {
        activeSymbolCounts = counts;
    }

    public short[] getActiveSymbolCounts() {
        return activeSymbolCounts;
    }

    public void setColorInvertedEnabled(boolean enabled) {
        colorInvertedEnabled = enabled;
    }

    public boolean isColorInvertedEnabled() {
        return colorInvertedEnabled;
    }
}
