/*
 * Opens a login URI in an external browser chosen by the provider query parameter. For microsoft,
 * Edge is tried first, then Chrome, then any browser, using AppAuth's BrowserSelector. The intent
 * is pinned to the chosen package. If no browser is found or starting it throws,
 * MissingBrowserActivity is shown instead.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.BrowserSelector;

import valmeMex.valmeMex.activities.MissingBrowserActivity;

public class ExternalBrowserLoginHelper {

	public static void initiateExternalBrowserLogin(Context context, Uri data) {
		// This may be null; equalsIgnoreCase then returns false and the Edge step is skipped.
		String provider = data.getQueryParameter("provider");

		BrowserDescriptor descriptor = getBrowserDescriptor(context, provider);

		try {
			if (descriptor == null) {
				handleNoSuitableBrowser(context);
				return;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setPackage(descriptor.packageName);
			intent.setData(data);

			Logger.logDebug("signing in with " + provider + " using external webview. Browser package: " + descriptor.packageName);

			// The Custom Tabs title-visibility extra is set to 0.
			intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0);
			context.startActivity(intent);
		} catch (Exception e) {
			CrashlyticsHelper.logException(e);
			handleNoSuitableBrowser(context);
		}
	}

	private static BrowserDescriptor getBrowserDescriptor(Context context, String provider) {
		BrowserDescriptor descriptor = null;

		// Example: with provider Microsoft and no Edge installed, the descriptor is still null, so
		// Chrome is tried, then any browser.
		if ("microsoft".equalsIgnoreCase(provider)) {
			descriptor = BrowserSelector.select(context, new SimpleBrowserMatcher(SimpleBrowserMatcher.Browser.EDGE));
		}

		if (descriptor == null) {
			descriptor = BrowserSelector.select(context, new SimpleBrowserMatcher(SimpleBrowserMatcher.Browser.CHROME));
		}

		if (descriptor == null) {
			//default browser
			descriptor = BrowserSelector.select(context, new SimpleBrowserMatcher(SimpleBrowserMatcher.Browser.ANY_BROWSER));
		}

		return descriptor;
	}

	private static void handleNoSuitableBrowser(Context context) {
		Intent act = new Intent(context, MissingBrowserActivity.class);
		context.startActivity(act);
	}

	private static class SimpleBrowserMatcher implements BrowserMatcher {

		/**
		 * Matched as a substring, so "chrome" accepts any package name that contains it. It stays
		 * null for ANY_BROWSER, where anyBrowser short-circuits before contains is called.
		 */
		private String browserPackage;
		private boolean anyBrowser;

		public SimpleBrowserMatcher(Browser browser) {
			// Each of the three enum constants sets one field; there is no default case.
			switch (browser) {
				case CHROME:
					browserPackage = "chrome";
					break;

				case EDGE:
					browserPackage = "com.microsoft.emmx";
					break;

				case ANY_BROWSER:
					anyBrowser = true;
					break;
			}
		}

		@Override
		public boolean matches(BrowserDescriptor descriptor) {
			return anyBrowser || descriptor.packageName.contains(browserPackage);
		}

		public enum Browser {
			CHROME,
			EDGE,
			ANY_BROWSER
		}
	}
}
