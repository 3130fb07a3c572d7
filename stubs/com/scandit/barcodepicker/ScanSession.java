/*
 * Stand-in for the Scandit barcode SDK: the codes recognised in one camera frame.
 */
package com.scandit.barcodepicker;

import com.scandit.recognition.Barcode;

import java.util.List;

public class ScanSession {
    private final List<Barcode> newlyRecognizedCodes;

    public ScanSession(List<Barcode> newlyRecognizedCodes) {
        this.newlyRecognizedCodes = newlyRecognizedCodes;
    }

    public List<Barcode> getNewlyRecognizedCodes() {
        return newlyRecognizedCodes;
    }
}
