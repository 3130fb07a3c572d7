package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Toaster;

/**
 * Tells the user that no suitable browser is installed and offers to install Chrome: its Play Store page, or the
 * web page of it when no store app is installed.
 */
public class MissingBrowserActivity extends Activity {

    private static final String[] CHROME_INSTALL_URLS = {
            "market://details?id=com.android.chrome",
            "https://play.google.com/store/apps/details?id=com.android.chrome"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_browser);
        findViewById(R.id.install_chrome_button).setOnClickListener(v -> installChrome());
    }

    private void installChrome() {
        for (String url : CHROME_INSTALL_URLS) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                finish();
                return;
            } catch (ActivityNotFoundException e) {
                // try the next way
            }
        }
        Toaster.displayToast("No app can open " + CHROME_INSTALL_URLS[1]);
    }
}
