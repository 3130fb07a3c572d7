package valmeMex.valmeMex.activities;

import android.app.Activity;

public class PdfViewerActivity extends Activity {
}
