/*
 * Pins a home-screen shortcut for an app and builds the intent that both this shortcut and the
 * dynamic one open: MainActivity with a URL carrying the app id and the create-shortcut flag set
 * to false. On Android 8 and later it asks ShortcutManager to pin; on earlier versions it sends
 * the launcher install broadcast. Either way, a toast reports the outcome.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.activities.MainActivity;

public class HomescreenShortcutManager {

    /**
     * Asks the launcher to pin a shortcut that opens the app, then tells the user.
     */
    public static void createHomescreenShortcutWithToast(Context context, String appGuid) {
        Intent intent = getShortcutIntent(context, appGuid);
        String label = context.getString(R.string.app_name);
        // Stays true on older versions because the broadcast gives no answer, so the toast there
        // always reports success.
        boolean requested = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutInfo shortcut = new ShortcutInfo.Builder(context, appGuid).setShortLabel(label).setIntent(intent).build();
            requested = context.getSystemService(ShortcutManager.class).requestPinShortcut(shortcut, null);
        } else {
            Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            install.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            context.sendBroadcast(install);
        }
        Toaster.displayToast(requested ? "Shortcut added to your home screen" : "Your home screen can't add shortcuts");
    }

    /**
     * The intent MainActivity reads as "opened from an existing shortcut" of the app.
     */
    static Intent getShortcutIntent(Context context, String appGuid) {
        // Uri.encode keeps an & or = in the guid from splitting the query string.
        Uri data = Uri.parse(context.getString(R.string.url_scheme) + "?" + MainActivity.APP_ID_QUERY_PARAMETER_NAME + "="
                + Uri.encode(appGuid) + "&" + MainActivity.CREATE_SHORTCUT_QUERY_PARAMETER_NAME + "=false");
        return new Intent(Intent.ACTION_VIEW, data, context, MainActivity.class);
    }
}
