/*
 * Reads and writes a few app settings in one private preferences file through a lazily made
 * singleton: whether the first launch was handled, a referrer guid and the barcode scanner mode.
 * Writes use apply, so the new value is visible in memory at once and reaches disk later.
 */
package valmeMex.valmeMex.util;

import android.content.Context;
import android.content.SharedPreferences;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.generic.BarcodeScanMode;

public class SharedPrefUtils {

    private static final String PREFERENCES_NAME = "app_preferences";
    private static final String FIRST_LAUNCH_DONE_KEY = "first_launch_done";
    private static final String REFERRER_GUID_KEY = "referrer_guid";
    private static final String BARCODE_SCANNER_MODE_KEY = "barcode_scanner_mode";
    private static final BarcodeScanMode DEFAULT_BARCODE_SCANNER_MODE = BarcodeScanMode.FULL_SCREEN;

    private static SharedPrefUtils instance;

    private final Context context;

    private final SharedPreferences preferences;

    private SharedPrefUtils(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPrefUtils getInstance() {
        Context context = AppSheetApplication.getContext();
        // Rebuilt whenever the application context differs from the one it was built with, so
        // reads always go through the current context.
        if (instance == null || instance.context != context) {
            instance = new SharedPrefUtils(context);
        }
        return instance;
    }

    public boolean isFirstLaunch() {
        // True until setFirstLaunch has stored the flag; a missing key counts as not done.
        return !preferences.getBoolean(FIRST_LAUNCH_DONE_KEY, false);
    }

    /**
     * Marks the first launch as handled.
     */
    public void setFirstLaunch() {
        preferences.edit().putBoolean(FIRST_LAUNCH_DONE_KEY, true).apply();
    }

    public boolean hasReferrerGuid() {
        // Tests only whether the key exists; putString with null removes the key, so
        // setReferrerGuid(null) makes this false.
        return preferences.contains(REFERRER_GUID_KEY);
    }

    public String getReferrerGuid() {
        return preferences.getString(REFERRER_GUID_KEY, null);
    }

    public void setReferrerGuid(String guid) {
        preferences.edit().putString(REFERRER_GUID_KEY, guid).apply();
    }

    public boolean hasBarcodeScannerMode() {
        return preferences.contains(BARCODE_SCANNER_MODE_KEY);
    }

    /**
     * @return the stored mode, or full screen when none is stored
     */
    public BarcodeScanMode getBarcodeScannerMode() {
        String mode = preferences.getString(BARCODE_SCANNER_MODE_KEY, DEFAULT_BARCODE_SCANNER_MODE.name());
        // valueOf throws IllegalArgumentException if the stored text is not a BarcodeScanMode
        // name.
        return BarcodeScanMode.valueOf(mode);
    }

    public void setBarcodeScannerMode(BarcodeScanMode mode) {
        preferences.edit().putString(BARCODE_SCANNER_MODE_KEY, mode.name()).apply();
    }
}
