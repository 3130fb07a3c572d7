/*
 * Writes each debug message to logcat under one tag and, with a timestamp, to a single log file in
 * the app's files folder. getPathToLogFile gives the same path the writer appends to, so other
 * code can find and read that file.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import valmeMex.valmeMex.AppSheetApplication;

/**
 * Logs to logcat and to a file in the app's files folder, which the diagnostics e-mail attaches.
 */
public class Logger {

    private static final String TAG = "valmeMex";

    private static final String LOG_FILE_NAME = "log.txt";

    public static void logDebug(String message) {
        Log.d(TAG, message);
        appendToLogFile(message);
    }

    public static void logDebugException(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
        appendToLogFile(message + "\n" + Log.getStackTraceString(throwable));
    }

    public static String getPathToLogFile(Context context) {
        return new File(context.getFilesDir(), LOG_FILE_NAME).getAbsolutePath();
    }

    /**
     * Synchronized so lines written from several threads do not interleave. The file step is
     * skipped when no application context is available yet, and a write failure is reported only
     * to logcat.
     */
    private static synchronized void appendToLogFile(String message) {
        Context context = AppSheetApplication.getContext();
        if (context == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(getPathToLogFile(context), true)) {
            writer.write(new Date() + " " + message + "\n");
        } catch (IOException e) {
            Log.d(TAG, "failed to write the log file", e);
        }
    }
}
