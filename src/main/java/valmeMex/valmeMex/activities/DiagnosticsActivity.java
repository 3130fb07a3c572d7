package valmeMex.valmeMex.activities;

import android.app.Activity;

public class DiagnosticsActivity extends Activity {
}
