/*
 * Stand-in for the Scandit barcode SDK: keeps the app key, checks nothing.
 */
package com.scandit.barcodepicker;

public class ScanditLicense {
    private static String appKey;

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static String getAppKey() {
        return appKey;
    }
}
