/*
 * Gathers device, OS, app-version and push-token details into labelled text lines.
 * sendEmailWithLogsAndDiagnosticInfo puts that text into an email intent, attaches the log file
 * through the private content provider, and opens a chooser so the user can pick a mail app.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jaredrummler.android.device.DeviceName;

import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.PrivateFileContentProvider;

public class DiagnosticsHelper {

	/**
	 * Private so that the class is used only through its static methods.
	 */
	private DiagnosticsHelper() {

	}

	public static String getDeviceModelString() {
		String manufacturer = DeviceName.getDeviceName();
		return "Device name: " + manufacturer;
	}

	public static String getAndroidVersionString() {
		return "Android version: " + Build.VERSION.RELEASE;
	}

	public static String getDeviceNotificationTokenString(Context context) {
		FirebaseTokenContainer container = FirebaseTokenContainer.getInstance(context);
		String token = container.getToken();
		token = token != null ? token : "<none>";
		return "Device notification token: " + token;
	}

	public static String getAppVersionString() {
		// The version text is a fixed literal, not read from the installed package.
		return "Nimbleform version code: 1 version name: 14.6.3";
	}

	public static String getAllDiagnosticInfoAsString(Context context) {

		// The text comes out as four lines in this order, with the token line last.
		return getDeviceModelString() + "\n" + getAndroidVersionString() + "\n" + getAppVersionString() + "\n"
				+ getDeviceNotificationTokenString(context);
	}

	public static void sendEmailWithLogsAndDiagnosticInfo(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, "Nimbleform Diagnostic Information");
		intent.putExtra(Intent.EXTRA_TEXT, getAllDiagnosticInfoAsString(context));

		String logPath = Logger.getPathToLogFile(context);

		// The log file is attached through the value returned by allowFile, so the mail app gets
		// access through the content provider, not a raw file path.
		intent.putExtra(Intent.EXTRA_STREAM, PrivateFileContentProvider.allowFile(logPath));

		// The chooser lets the user pick an app even when no default handles ACTION_SEND.
		context.startActivity(Intent.createChooser(intent, "Pick an Email provider"));
	}
}
