/*
 * Hosts a WebView for subclasses that supply the view and an optional JavaScript bridge object,
 * and carries messages from native code into the page. onCreate loads the dispatch_event.js
 * template and registers the bridge. setupWebView configures the settings and installs the inner
 * chrome client, which handles geolocation prompts and fullscreen custom views. Native-to-page
 * calls all go through executeJavascript, which posts evaluateJavascript to the UI thread, and
 * dispatchWindowEvent fills the template's placeholders before passing it on. onStart registers
 * this activity with the two dump-app plugin singletons, and onDestroy unregisters it.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.debug.JavascriptInterfaceDumpAppPlugin;
import valmeMex.valmeMex.debug.PageDumpAppPlugin;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;
import valmeMex.valmeMex.web.BaseWebChromeClient;

public abstract class WebViewActivity extends BaseActivity {

	/**
	 * Window event type names sent to the page; caching-complete and low-memory go through
	 * dispatchWindowEvent, while progress is sent as a direct function call.
	 */
	protected static final String CACHING_PROGRESS_EVENT_NAME = "nativeCacheProgress";
	protected static final String CACHING_COMPLETE_EVENT_NAME = "nativeCacheComplete";
	protected static final String LOW_MEMORY_FUNCTION_NAME = "nativeLowMemory";

	/**
	 * Request code passed to explicitlyRequestPermission for the geolocation prompt.
	 */
	protected static final int ACCESS_FINE_LOCATION_REQUEST_CODE = 1;

	/**
	 * Asset script whose {type} and {detail} placeholders are replaced as plain text.
	 */
	private static final String DISPATCH_EVENT_JAVASCRIPT_ASSET_FILE_NAME = "dispatch_event.js";
	private static final String DISPATCH_EVENT_DETAIL = "{detail}";
	private static final String DISPATCH_EVENT_TYPE = "{type}";
	/**
	 * Page function called by sendCachingProgress, inside a try/catch, so the call does not throw
	 * in the page if the function is absent.
	 */
	private static final String CACHE_PROGRESS_METHOD_NAME = "JeeneeBrowserAPI.offlineProgressChanged";

	/**
	 * Read once in onCreate; stays null if the asset could not be read.
	 */
	private String dispatchEventJavascript;

	/**
	 * While false, onShowCustomView and onHideCustomView return without doing anything.
	 */
	private boolean allowCustomViews = false;

	/**
	 * Kept in fields so that the instances registered in onStart are the same ones released in
	 * onDestroy.
	 */
	private final JavascriptInterfaceDumpAppPlugin.JavascriptExecutor dumpAppExecutor = javascript -> executeJavascript(javascript);

	/**
	 * Posts the reload to the UI thread, because WebView methods must run there.
	 */
	private final PageDumpAppPlugin.OnReloadCommandListener dumpAppReloadListener = () -> runOnUiThread(() -> reload());

	abstract protected WebView getWebView();

	protected abstract Object getJavascriptInterface();

	protected abstract String getJavascriptInterfaceName();

	/**
	 * Reads the whole asset into memory; try-with-resources closes the stream, and an IOException
	 * reaches onCreate.
	 */
	private void loadDispatchEventJavascript(Context context) throws IOException {
		try (InputStream in = context.getAssets().open(DISPATCH_EVENT_JAVASCRIPT_ASSET_FILE_NAME)) {
			dispatchEventJavascript = IOUtils.toString(in);
		}
	}

	/**
	 * The payload is inserted as-is into the script text. The type is replaced before the detail,
	 * so a type string that itself contained {detail} would also receive the payload.
	 */
	protected void dispatchWindowEvent(String eventType, String payload) {
		executeJavascript(Util.notNull(dispatchEventJavascript)
						.replace(DISPATCH_EVENT_TYPE, Util.notNull(eventType))
						.replace(DISPATCH_EVENT_DETAIL, Util.notNull(payload)),
				null
		);
	}

	protected void reload() {
		getWebView().reload();
	}

	/**
	 * Performs a basic setup for the WebView.
	 */
    protected void setupWebView() {
		WebView webView = getWebView();

	    // Enables remote debugging before any page loads, and only for debuggable builds.
	    makeWebViewDebuggableIfDebugBuild();

	    WebSettings webSettings = webView.getSettings();

	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setLoadWithOverviewMode(true);
	    webSettings.setUseWideViewPort(true);
	    webSettings.setDomStorageEnabled(true);
	    webSettings.setGeolocationEnabled(true);
	    webSettings.setDatabaseEnabled(true);
	    webSettings.setAppCacheEnabled(true);
	    // AppCache files are stored in the app's private cache directory.
	    webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
	    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
	    webSettings.setPluginState(WebSettings.PluginState.ON);

	    // Installs the inner client that handles geolocation prompts and fullscreen custom views.
	    webView.setWebChromeClient(new WebViewActivityWebChromeClient());

	    // Mixed-content mode exists only from Lollipop on. Compatibility mode lets some HTTP
	    // subresources load inside HTTPS pages.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	    }
    }

	/**
	 * The WebView is fetched on the calling thread, but evaluateJavascript runs on the UI thread.
	 * Exceptions there are only logged, so a failed script gives the caller no signal; a null
	 * callback discards the result.
	 */
	protected void executeJavascript(final String js, final ValueCallback<String> callback) {
		final WebView webView = getWebView();
		runOnUiThread(() -> {
			try {
				webView.evaluateJavascript(js, callback);
			} catch (Exception e) {
				Logger.logDebugException("failed to execute js:\n" + js, e);
			}
		});
	}

	protected void executeJavascript(final String js) {
		executeJavascript(js, null);
	}

	protected void makeWebViewDebuggableIfDebugBuild() {
		// A non-zero masked value means the manifest marks the build as debuggable.
		boolean isDebug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

		if (isDebug) {
			makeWebViewDebuggable();
		}
	}

	protected final void makeWebViewDebuggable() {
		// The setting is static, so it applies to every WebView in the process.
		WebView.setWebContentsDebuggingEnabled(true);
	}

	private void safelyAddJavascriptInterface(Object jsInterface, String name) {
		getWebView().addJavascriptInterface(jsInterface, name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A load failure is logged only; later dispatchWindowEvent calls then work from a null
		// template.
		try {
			loadDispatchEventJavascript(this);
		} catch (Exception e) {
			Logger.logDebugException("failed to load event dispatcher javascript", e);
		}

		Object javascriptInterface = getJavascriptInterface();

		// The bridge is registered only when both the object and its name are non-null.
		if (javascriptInterface != null && getJavascriptInterfaceName() != null) {
			safelyAddJavascriptInterface(javascriptInterface, getJavascriptInterfaceName());
		}
	}

	protected void setAllowCustomViews(boolean allow) {
		allowCustomViews = allow;
	}
	
	/**
	 * Shows custom views (such as fullscreen video) over the decor view, when allowed.
	 */

	protected class WebViewActivityWebChromeClient extends BaseWebChromeClient {

		/**
		 * Non-null exactly while a custom view is attached to the decor view.
		 */
		private View customView;
		/**
		 * Saved so the WebView can be told when the custom view is hidden.
		 */
		private WebChromeClient.CustomViewCallback customViewCallback;

		// holds the original orientation so that when the fullscreen is turned off the phone orientation can be set back to the same orientation as before.
		private int originalOrientation;
		// holds the original systemUIVisibility options to restore them when the fullscreen is turned off
		private int originalSystemUiVisibility;

		/**
		 * Requests the location permission, then grants geolocation to the origin when the permission is granted.
		 */

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Only the first result entry is checked, since one permission is requested.
			explicitlyRequestPermission(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION), ACCESS_FINE_LOCATION_REQUEST_CODE, new PermissionResultCallback() {
				@Override
				public void onPermissionResult(int[] grantResults, Status status) {
					// Null or empty results count as denied, for example when the request is
					// cancelled.
					boolean granted = grantResults != null && grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
					// The third argument is the retain flag, so a grant is remembered for this
					// origin.
					callback.invoke(origin, granted, granted);
				}
			});
		}

		@Override
		public void onHideCustomView() {
			if (!allowCustomViews) {
				return;
			}

			// guardian code
			if (!(getWindow().getDecorView() instanceof ViewGroup)) {
				return;
			}

			ViewGroup decorView = (ViewGroup) getWindow().getDecorView();

            // Removes the view, restores the saved UI flags and orientation, and only then
            // notifies the WebView.
            decorView.removeView(customView);
            customView = null;
            decorView.setSystemUiVisibility(originalSystemUiVisibility);
            setRequestedOrientation(originalOrientation);
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
		}

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			if (!allowCustomViews) {
				return;
			}

			// guardian code
			if (!(getWindow().getDecorView() instanceof ViewGroup)) {
				return;
			}

			ViewGroup decorView = (ViewGroup) getWindow().getDecorView();

			// A second show request while a view is up hides the current view and drops the new
			// one; the new callback is never called.
			if (customView != null) {
                onHideCustomView();
                return;
            }
            customView = view;
            // Saved before the flags change so that onHideCustomView can restore them.
            originalSystemUiVisibility = decorView.getSystemUiVisibility();
            originalOrientation = getRequestedOrientation();

            customViewCallback = callback;

            // The custom view fills the whole decor view, covering the activity's content.
            decorView.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // These flags hide the status and navigation bars in immersive mode, with the layout
            // extending underneath them.
            decorView.setSystemUiVisibility(
				    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						    | View.SYSTEM_UI_FLAG_FULLSCREEN
						    | View.SYSTEM_UI_FLAG_IMMERSIVE
				    );
		}

	}

	/*
    Caching
    */

	protected final void sendCachingProgress(CachingProgressInfo progress) {
		// The progress JSON becomes the call argument, e.g.
		// try{JeeneeBrowserAPI.offlineProgressChanged({...})}catch(e){}.
		executeJavascript(surroundWithTryCatch(CACHE_PROGRESS_METHOD_NAME + "(" + progress.toJSON() + ")"), null);
	}

	private String surroundWithTryCatch(String code) {
		return "try{" + code + "}catch(e){}";
	}

	protected final void sendCachingComplete(CachingCompletionInfo completion) {
		dispatchWindowEvent(CACHING_COMPLETE_EVENT_NAME, completion.toJSON());
	}

	protected final void sendLowMemoryWarning() {
		dispatchWindowEvent(LOW_MEMORY_FUNCTION_NAME, "LOW MEMORY");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Forwards the system low-memory signal to the page as a window event.
		sendLowMemoryWarning();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registration happens on every start, while release happens only in onDestroy.
		JavascriptInterfaceDumpAppPlugin.getInstance().initializeInterface(dumpAppExecutor);

		PageDumpAppPlugin.getInstance().setOnReloadCommandListener(dumpAppReloadListener);
	}

	@Override
	protected void onDestroy() {
		JavascriptInterfaceDumpAppPlugin.getInstance().releaseInterface(dumpAppExecutor);
		PageDumpAppPlugin.getInstance().removeOnReloadCommandListener(dumpAppReloadListener);
		super.onDestroy();
	}

}
