/*
 * The two barcode scanning modes: full screen or focused scan.
 */
package valmeMex.valmeMex.generic;

public enum BarcodeScanMode {
    FULL_SCREEN,
    FOCUSED_SCAN
}
