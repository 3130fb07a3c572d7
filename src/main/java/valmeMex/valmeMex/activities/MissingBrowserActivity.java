package valmeMex.valmeMex.activities;

import android.app.Activity;

public class MissingBrowserActivity extends Activity {
}
