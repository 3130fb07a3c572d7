/*
 * Shows a long toast from any thread by posting it to the main looper, using the application
 * context.
 */
package valmeMex.valmeMex.helpers;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import valmeMex.valmeMex.AppSheetApplication;

public class Toaster {

    public static void displayToast(final String text) {
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(AppSheetApplication.getContext(), text, Toast.LENGTH_LONG).show());
    }
}
