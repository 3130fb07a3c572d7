package valmeMex.valmeMex.helpers;

import android.app.Activity;
import android.content.Intent;

public class NFCManager {

    private static final NFCManager INSTANCE = new NFCManager();

    public static NFCManager getInstance() {
        return INSTANCE;
    }

    public boolean isNdefScanInProgress() {
        return false;
    }

    public void startNdefScan(Activity activity, Intent intent, int requestCode) {
    }

    public void stopNdefScan(Activity activity) {
    }

    public String getRecordsFromIntent(Intent intent) {
        return "error";
    }
}
