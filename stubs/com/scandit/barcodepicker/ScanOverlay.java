/*
 * Stand-in for the Scandit barcode SDK: the view over the camera picture, holding what is set on it.
 */
package com.scandit.barcodepicker;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Setters only store values and draw nothing; in the Scandit SDK they change the overlay's buttons
 * and viewfinder on screen.
 */
public class ScanOverlay extends RelativeLayout {
    private int cameraSwitchVisibility;
    private boolean torchEnabled;
    private final float[] viewfinderPortraitDimension = new float[2];
    private final float[] viewfinderLandscapeDimension = new float[2];

    public ScanOverlay(Context context) {
        super(context);
    }

    public void setCameraSwitchVisibility(int visibility) {
        cameraSwitchVisibility = visibility;
    }

    public void setTorchEnabled(boolean enabled) {
        torchEnabled = enabled;
    }

    public void setViewfinderPortraitDimension(float width, float height) {
        viewfinderPortraitDimension[0] = width;
        viewfinderPortraitDimension[1] = height;
    }

    public void setViewfinderLandscapeDimension(float width, float height) {
        viewfinderLandscapeDimension[0] = width;
        viewfinderLandscapeDimension[1] = height;
    }
}
