package valmeMex.valmeMex.helpers;

import android.content.Context;

public class DynanmicShortcutsManager {
    public static void createDynamicShortcut(Context context, String appGuid) {
    }
}
