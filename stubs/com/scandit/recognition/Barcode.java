/*
 * Stand-in for the Scandit barcode SDK (not served by any registry here): a recognised code.
 */
package com.scandit.recognition;

public class Barcode {
    public static final int SYMBOLOGY_EAN13 = 1;
    public static final int SYMBOLOGY_UPCA = 2;
    public static final int SYMBOLOGY_UPCE = 3;
    public static final int SYMBOLOGY_EAN8 = 4;
    public static final int SYMBOLOGY_CODE39 = 5;
    public static final int SYMBOLOGY_CODE93 = 6;
    public static final int SYMBOLOGY_CODE128 = 7;
    public static final int SYMBOLOGY_INTERLEAVED_2_OF_5 = 8;
    public static final int SYMBOLOGY_CODABAR = 9;
    public static final int SYMBOLOGY_QR = 10;
    public static final int SYMBOLOGY_DATA_MATRIX = 11;
    public static final int SYMBOLOGY_PDF417 = 12;

    private final int symbology;
    private final String data;

    public Barcode(int symbology, String data) {
        this.symbology = symbology;
        this.data = data;
    }

    public int getSymbology() {
        return symbology;
    }

    public String getData() {
        return data;
    }
}
