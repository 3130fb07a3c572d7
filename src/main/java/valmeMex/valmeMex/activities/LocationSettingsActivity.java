package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Shows the system location settings and, once the user is back, finishes with RESULT_OK when the provider it was
 * started for is on, else RESULT_CANCELED. The settings screen itself never answers OK.
 */
public class LocationSettingsActivity extends Activity {

    public static final String EXTRA_PROVIDER = "provider";

    private static final int SETTINGS_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), SETTINGS_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LocationManager locationManager = getSystemService(LocationManager.class);
        boolean enabled = locationManager.isProviderEnabled(getIntent().getStringExtra(EXTRA_PROVIDER));
        setResult(enabled ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
