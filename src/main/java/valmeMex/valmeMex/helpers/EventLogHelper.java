/*
 * Builds JavaScript call strings for the page's logging functions under JeeneeBrowserAPI.log.
 * Callers must use the returned strings, which the annotation marks, because nothing is executed
 * here. Scalar arguments are formatted inline, string arguments become quoted JSON literals, and
 * barcode-scan details are collected into a JSON object that is passed as the single argument.
 */
package valmeMex.valmeMex.helpers;

import java.util.Locale;

import javax.annotation.CheckReturnValue;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLogHelper {

	/*
	Generates correct post-message string for different post messages
	 */
	private static final String CLIENT_ENDPOINT = "JeeneeBrowserAPI.log.";

	/**
	 * A fixed locale keeps %d output from taking locale-specific digits.
	 */
	private static final Locale locale = Locale.US;

	@CheckReturnValue
	public static
	String getVideoTakenJS(boolean saved, long startDuration, long endDuration, boolean primaryCamera) {
		// For example, (true, 0, 5000, false) gives JeeneeBrowserAPI.log.videoTaken(true, 0, 5000,
		// false).
		return String.format(locale, CLIENT_ENDPOINT + "videoTaken(%b, %d, %d, %b)",
				saved, startDuration, endDuration, primaryCamera);
	}

	@CheckReturnValue
	public static
	String getAppSubscriptionJS(final int status) {
		return String.format(locale, CLIENT_ENDPOINT + "appSubscription(%d)", status);
	}

	@CheckReturnValue
	public static
	String getShortcutAppStartJS(final String shortcut) {
		// quote wraps the text in double quotes and escapes it, so the shortcut arrives as a JS
		// string literal; for example, a"b becomes "a\"b".
		return String.format(locale, CLIENT_ENDPOINT + "shortcutAppStart(%s)", JSONObject.quote(shortcut));
	}

	@CheckReturnValue
	public static
	String getBarcodeScanJS(final boolean mlKitScanner, final String scannerMode, final int modeChangeCount, final boolean scanSucceeded, final float timeToScanSeconds) {
		// This shorter overload leaves out the torch, camera and symbology keys.
		BarcodeScanArgs args = new BarcodeScanArgs()
				.setScannerType(mlKitScanner)
				.setScannerMode(scannerMode)
				.setModeChangeCount(modeChangeCount)
				.setScanSucceeded(scanSucceeded)
				.setTimeToScan(timeToScanSeconds);
		// The JSON text is also a valid JavaScript object literal, so it can be passed directly as
		// the argument.
		return String.format(locale, CLIENT_ENDPOINT + "barcodeScan(%s)", args.toString());
	}

	@CheckReturnValue
	public static
	String getBarcodeScanJS(final boolean mlKitScanner, final String scannerMode, final int modeChangeCount, final boolean isTorchOn, final String camera, final String scanDataFormat, final boolean scanSucceeded, final float timeToScanSeconds) {
		BarcodeScanArgs args = new BarcodeScanArgs()
				.setScannerType(mlKitScanner)
				.setScannerMode(scannerMode)
				.setModeChangeCount(modeChangeCount)
				.setTorchStatus(isTorchOn)
				.setCameraDirection(camera)
				.setSymbology(scanDataFormat)
				.setScanSucceeded(scanSucceeded)
				.setTimeToScan(timeToScanSeconds);
		return String.format(locale, CLIENT_ENDPOINT + "barcodeScan(%s)", args.toString());

	}

	/**
	 * A fluent builder over one JSONObject in which each setter writes one key and returns this. A
	 * JSONException is printed and that key is left out, for example when timeToScan is NaN or
	 * infinite. A null string value leaves its key unset.
	 */
	private static class BarcodeScanArgs {
		private final JSONObject args;

		public BarcodeScanArgs() {
			this.args = new JSONObject();
		}

		public BarcodeScanArgs setScannerType(final boolean mlKit) {
			try {
				// The boolean is turned into one of two fixed scanner labels.
				args.put("scannerType", mlKit ? "MLKit scanner" : "Scandit");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return this;
		}

		public BarcodeScanArgs setScannerMode(final String mode) {
			try {
				args.put("scannerMode", mode);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return this;
		}

		public BarcodeScanArgs setModeChangeCount(final int counts) {
			try {
				args.put("modeChangeCount", counts);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return this;
		}

		public BarcodeScanArgs setTorchStatus(final boolean status) {
			try {
				args.put("isTorchOn", status);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return this;
		}

		public BarcodeScanArgs setCameraDirection(final String direction) {
			try {
				args.put("cameraDirection", direction);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return this;
		}

		public BarcodeScanArgs setSymbology(final String datatype) {
			try {
				args.put("symbology", datatype);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return this;
		}

		public BarcodeScanArgs setScanSucceeded(final boolean succeeded) {
			try {
				args.put("scanSucceeded", succeeded);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return this;
		}

		public BarcodeScanArgs setTimeToScan(final float sec) {
			try {
				args.put("timeToScan", sec);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return this;
		}

		@Override
		public String toString() {
			return args.toString();
		}
	}

}
