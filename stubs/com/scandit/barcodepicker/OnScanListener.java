/*
 * Stand-in for the Scandit barcode SDK: told of each scan session.
 */
package com.scandit.barcodepicker;

public interface OnScanListener {
    void didScan(ScanSession session);
}
