/*
 * Wraps FirebaseCrashlytics in static methods that forward each call only when shouldTrack returns
 * true. Because shouldTrack returns the constant false, none of the methods currently reach
 * Crashlytics.
 */
package valmeMex.valmeMex.helpers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsHelper {

	private static final String CRASHLYTICS_APP_GUID_KEY = "App guid";
	private static final String CRASHLYTICS_APP_NAME_KEY = "App name";

	public static void startIfNotDebugAndNotWhitelabel() {
		if (shouldTrack()) {
			// Collection is switched on only here. Calling the other methods does not turn it on.
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		}
	}

	public static void setAppName(final String appName) {
		if (shouldTrack()) {
			FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_APP_NAME_KEY, appName);
		}
	}

	public static void setAppGuid(final String appId) {
		if (shouldTrack()) {
			FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_APP_GUID_KEY, appId);
		}
	}

	public static void logException(final Throwable throwable) {
		if (shouldTrack()) {
			FirebaseCrashlytics.getInstance().recordException(throwable);
		}
	}

	public static void setUserId(final String userId) {
		if (shouldTrack()) {
			FirebaseCrashlytics.getInstance().setUserId(userId);
		}
	}

	/**
	 * An IllegalStateException from Crashlytics is printed rather than passed to the caller.
	 */
	public static void log(final String message) {
		if (shouldTrack()) {
			try {
				FirebaseCrashlytics.getInstance().log(message);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This single gate is shared by every method, so changing its result turns reporting on or off
	 * everywhere at once.
	 */
	private static boolean shouldTrack() {
		return false;
	}
}
