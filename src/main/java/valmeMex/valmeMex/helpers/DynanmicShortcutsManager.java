/*
 * Sets the launcher's dynamic shortcuts to a single one, labelled with the app name, that opens
 * the given app through HomescreenShortcutManager's shortcut intent. Below Android 7.1 it does
 * nothing.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import java.util.Collections;

import valmeMex.valmeMex.R;

public class DynanmicShortcutsManager {

    /**
     * Offers the app as the launcher's dynamic shortcut (long press on the launcher icon).
     */
    public static void createDynamicShortcut(Context context, String appGuid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, appGuid)
                .setShortLabel(context.getString(R.string.app_name))
                .setIntent(HomescreenShortcutManager.getShortcutIntent(context, appGuid))
                .build();
        // setDynamicShortcuts replaces the whole list, so calling this for another app swaps the
        // shortcut rather than adding one.
        context.getSystemService(ShortcutManager.class).setDynamicShortcuts(Collections.singletonList(shortcut));
    }
}
