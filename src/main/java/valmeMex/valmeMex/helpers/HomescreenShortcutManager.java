package valmeMex.valmeMex.helpers;

import android.content.Context;

public class HomescreenShortcutManager {
    public static void createHomescreenShortcutWithToast(Context context, String appGuid) {
    }
}
