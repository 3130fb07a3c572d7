/*
 * Hosts one web view that loads a web app from a fixed host and gives that page native device
 * features through a JavaScript bridge object named JeeneeAndroid. At launch, and on each new
 * intent, handleIntent picks what to load: a notification, an NFC tag, a URL extra, template or
 * app-id extras, or a data URI. If none of these applies, launchReferrerApp or the default app
 * guid decides. Page calls usually store a JavaScript callback in a current* field and then start
 * a picker, permission request or scanner. The matching result handler fills the callback's {0}
 * (and sometimes {1}) placeholders and runs it with executeJavascript. executeJavascript keeps
 * retrying until the page reports onJavaScriptLoaded.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Browser;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valmeMex.valmeMex.FileStorage.FireBaseStorageHelper;
import valmeMex.valmeMex.FileStorage.StorageUploadSessionDataBase;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.data.LocationConfigurationParams;
import valmeMex.valmeMex.data.LocationModel;
import valmeMex.valmeMex.data.RollOuts;
import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.AssetHelper;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.DynanmicShortcutsManager;
import valmeMex.valmeMex.helpers.EventLogHelper;
import valmeMex.valmeMex.helpers.ExternalBrowserLoginHelper;
import valmeMex.valmeMex.helpers.HomescreenShortcutManager;
import valmeMex.valmeMex.helpers.JsCallbackBuilder;
import valmeMex.valmeMex.helpers.LocationManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.MixPanel;
import valmeMex.valmeMex.helpers.NFCManager;
import valmeMex.valmeMex.helpers.NetworkStateChangeManager;
import valmeMex.valmeMex.helpers.ShareManager;
import valmeMex.valmeMex.helpers.SpeechRecognitionManager;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.notifications.FirebaseTopicGenerator;
import valmeMex.valmeMex.notifications.FirebaseTopicSubscriber;
import valmeMex.valmeMex.storage.FileStorage;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.NotificationSubscriptionPersistenceLayer;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.storage.StorageUtils;
import valmeMex.valmeMex.storage.SyncRequiredManager;
import valmeMex.valmeMex.storage.VideoStorage;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.SharedPrefUtils;
import valmeMex.valmeMex.util.Util;
import valmeMex.valmeMex.web.MainWebViewClient;

/**
 * Extends WebViewActivity by supplying the web view, the bridge object, the bridge name and the
 * activity-result handlers through overridden hooks. All app navigation goes through startApp or a
 * direct loadUrl on the one webView field.
 */
public class MainActivity extends WebViewActivity {

    /**
     * url parameter name for when opening the app with a shortcut
     */
    public static final String APP_ID_QUERY_PARAMETER_NAME = "appId";

    /**
     * url parameter name for when creating a shortcut in app initiated shortcut action
     */
    public static final String CREATE_SHORTCUT_QUERY_PARAMETER_NAME = "createShortcut";

    /**
     * Intent extra carrying an app id. handleIntent reads it only when the template extra is
     * absent. A shortcut is then requested when the createShortcut extra is merely present,
     * whatever its value.
     */
    public static final String EXTRA_APP_ID_EXTRA = "appid";

    /**
     * Intent extra carrying a full URL. handleIntent loads it only if it begins with the host plus
     * a slash, and sets clearHistoryAfterLoad so the back stack is reset after that load.
     */
    public static final String EXTRA_OPEN_URL_KEY = "url";

    /**
     * Extra marking that this activity was launched from a notification.
     */
    public static final String EXTRA_IS_NOTIFICATION = "isNotification";

    /*
    The app  id used when first launching the app.
     */
    private static final String DEFAULT_APP_TEMPLATE = "default";

    /*
    The app long name for the app that was launch originally. Currently _never_ update
     */
    private static final String DEFAULT_APP_LONG_NAME = "";

    /**
     * Fallback returned by getAppVersion when the package lookup throws; it becomes the appver
     * value in every start URL.
     */
    private static final String DEFAULT_APP_VERSION = "";

    /**
     * Checked before the app-id extra in handleIntent. When present, the createShortcut extra is
     * read as a boolean that defaults to false.
     */
    private static final String TEMPLATE_ID_EXTRA_KEY = "template";

    /**
     * Same text as CREATE_SHORTCUT_QUERY_PARAMETER_NAME. As an extra it is read by value next to
     * the template extra, and by presence next to the app-id extra.
     */
    private static final String CREATE_SHORTCUT_EXTRA_KEY = "createShortcut";

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState, so a capture result that
     * arrives after the activity was recreated still finds its token, callback and width.
     */
    private static final String MEDIA_TOKEN_SAVE_INSTANCE_KEY = "media_token_save_instance_key";

    private static final String MEDIA_CALLBACK_SAVE_INSTANCE_KEY = "media_callback_save_instance_key";

    private static final String PHOTO_WIDTH_SAVE_INSTANCE_KEY = "photo_width_save_instance_key";

    /**
     * An external link starting with this prefix is parsed by getBrowsingIntent into an Android
     * intent instead of being opened in ExternalContentActivity.
     */
    private static final String URL_INTENT_INDICATOR = "intent:";

    /**
     * Extra put on the intent handed to NFCManager in startNFCScan. Its presence is how
     * handleNFCScanResult tells a requested scan apart from a tag that merely launched the app.
     */
    private static final String NFC_CALLBACK_EXTRA_KEY = "NFC callback";

    /**
     * Photo width used until the page calls setMaxImageResolution; onSaveInstanceState stores
     * photoWidth only when it differs from this.
     */
    private static final int DEFAULT_PHOTO_WIDTH = 600;

    /**
     * Request codes for startActivityForResult. Handlers are keyed by these numbers in
     * initializeActivityResultHandlers and askForLocationSettingsChange, so every value must stay
     * distinct. No handler is registered for NFC_SCAN_CODE; handleIntent picks the scan up through
     * the NFC intent action instead.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 0;

    private static final int CHOOSE_PHOTO_REQUEST_CODE = 1;

    private static final int SCAN_REQUEST_CODE = 2;

    private static final int LOCATION_SETTINGS_CODE = 3;

    private static final int NFC_SCAN_CODE = 4;

    private static final int CHOOSE_FILE_CODE = 5;

    private static final int TAKE_VIDEO_REQUEST_CODE = 6;

    private static final int CHOOSE_VIDEO_REQUEST_CODE = 7;

    /**
     * Request codes passed to explicitlyRequestPermission, one per feature: camera, location,
     * microphone and gallery.
     */
    private static final int PERMISSION_REQUEST_FOR_CAMERA = 100;

    private static final int PERMISSION_REQUEST_FOR_LOCATION = 200;

    private static final int PERMISSION_REQUEST_SPEECH_RECOGNITION = 300;

    private static final int PERMISSION_REQUEST_FOR_GALLERY = 400;

    /**
     * Passed to the camera as its duration limit and compared with the measured duration after
     * capture or selection; a chosen video longer than this is rejected.
     */
    private static final int VIDEO_MAX_DURATION_LIMIT = 10; // seconds

    /**
     * map betwen RollOutName and boleean value.
     */
    public static RollOuts mRollOuts;
    /**
     * The app guid used when first launching the app.
     */
    private static final String DEFAULT_APP_GUID = "YOUR_APPSHEET_APP_GUID";
    /**
     * Assigned in onCreate before super.onCreate, so getWebView already returns a view if the base
     * onCreate asks for it.
     */
    private WebView webView;

    /**
     * The guid of the app currently displayed
     */
    private String currentAppGuid;

    /**
     * Set by the page through setCurrentTemplate and forwarded to MixPanel and Crashlytics; it
     * starts as DEFAULT_APP_LONG_NAME.
     */
    private String currentAppLongName;

    /**
     * Last template name passed to cacheFiles. resolveAndStartExternalUrl hands it to the PDF
     * viewer as appLongName.
     */
    private String currentCacheContextLongName;

    /**
     * Token naming the media item being captured or chosen. The getTake*Intent methods, the choose
     * handlers and handleChooseFileResult set it. returnPhoto hands it to the page once and then
     * clears it.
     */
    private String currentMediaToken;

    /**
     * JavaScript callback template for photos and videos. Its {0} is replaced by the quoted media
     * token in executeJavascriptMediaCallback.
     */
    private String currentJavascriptMediaCallback;

    /**
     * Callback template for chooseFile. {0} receives the token unquoted and {1} the escaped file
     * name.
     */
    private String currentJavascriptFileCallback;

    /**
     * Callback template for location updates and failures. stopLocationUpdates clears it, and once
     * it is null, executeJavascriptLocationCallback stops further updates.
     */
    private String currentJavascriptLocationCallback;

    /**
     * Callback template for speech results. {0} receives the escaped text and {1} receives "true"
     * for partial results or an empty string otherwise.
     */
    private String currentJavascriptSpeechCallback;

    /**
     * Interval settings for the current location request. When null,
     * startLocationUpdatesAfterPermission asks for high-accuracy updates instead.
     */
    private LocationConfigurationParams currentLocationConfigurationParams;

    /**
     * The NFC wait dialog shown by showNFCDialog. It is non-null only while that dialog may be
     * showing.
     */
    private AlertDialog mNFCDialog;

    private OfflineCache offlineCache;

    private PhotoStorage photoStorage;

    private NetworkStateChangeManager networkStateChangeManager;

    /**
     * Stays false until the page calls onJavaScriptLoaded. Until then the three-argument
     * executeJavascript keeps postponing scripts.
     */
    private boolean isJavaScriptLoaded = false;

    /**
     * One-shot flag set when handleIntent loads a URL extra;
     * getAndResetShouldClearHistoryAfterLoad reads and clears it.
     */
    private boolean clearHistoryAfterLoad;

    private NotificationSubscriptionPersistenceLayer subscriptionStore;

    /**
     * Web view authentication cookie
     */
    private String authCookie;

    /**
     * Raw result of evaluating the page's display-theme expression in getAppTheme.
     * resolveAndStartExternalUrl passes it to Util.isThemeDark.
     */
    private String appTheme;

    /**
     * Maximum width handed to PhotoStorage when saving and reading photos. It changes through
     * setMaxImageResolution and survives recreation through the saved-instance bundle.
     */
    private int photoWidth;

    /**
     * Whether the current app has automatic updates; passed along with uploaded files.
     */
    private boolean currentAppHasAutomaticUpdates;

    /**
     * When true, photo and video requests first show a camera-or-gallery picker; otherwise they go
     * straight to the camera permission request.
     */
    private boolean galleryEnabledForPhotoPicker;

    // cached version name of this package
    private String cachedAppVersion;

    /**
     * View shown while the application is loading.
     */
    private View loadingView;

    /**
     * Script read from the back.js asset in onCreate and run by onBackPressed in place of the
     * default back behaviour.
     */
    private String backButtonJavascript;

    /**
     * Map from default resource string text to translated text, set by
     * setNativeLocalizationStrings and read by getLocalizeStringOrDefault; null means no
     * translations.
     */
    private JSONObject localizationStrings = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before findViewById can return the web view, and both happen
        // before super.onCreate.
        setContentView(R.layout.activity_main);
        setAllowCustomViews(true);
        webView = findViewById(R.id.appsheet_webview);
        super.onCreate(savedInstanceState);
        // Default topic subscriptions and the offline cache, subscription store and network
        // watcher are created once per activity instance; the network watcher starts immediately.
        FirebaseTopicSubscriber.getInstance().subscribeToDefaultTopics(this);
        offlineCache = OfflineCache.getInstance(this);
        subscriptionStore = new NotificationSubscriptionPersistenceLayer(this);
        networkStateChangeManager = new NetworkStateChangeManager(this);
        networkStateChangeManager.start();
        photoStorage = PhotoStorage.getInstance(getApplicationContext());
        loadingView = findViewById(R.id.loading_view);
        currentAppGuid = DEFAULT_APP_TEMPLATE;
        currentAppLongName = DEFAULT_APP_LONG_NAME;
        photoWidth = DEFAULT_PHOTO_WIDTH;
        // mRollOuts is static, so each onCreate replaces the flags gathered by any earlier
        // instance until getRollOuts fills them again.
        mRollOuts = new RollOuts();

        // This overwrites the template value set a few lines above, so DEFAULT_APP_GUID is what
        // startApp falls back to at the end of onCreate.
        currentAppGuid = DEFAULT_APP_GUID;
        setupWebView();
        backButtonJavascript = AssetHelper.getAsset(this, "back.js");
        // Offline-cache progress and completion are forwarded to the page; onDestroy clears both
        // listeners so the cache no longer calls into a destroyed activity.
        offlineCache.setCacheCompletedListener(new OfflineCache.CacheCompletedListener() {
            @Override
            public void onCachingComplete(CachingCompletionInfo cachingCompletionInfo) {
                sendCachingComplete(cachingCompletionInfo);
            }
        });
        offlineCache.setCacheProgressListener(new OfflineCache.CacheProgressListener() {
            @Override
            public void onProgress(CachingProgressInfo cachingProgressInfo) {
                sendCachingProgress(cachingProgressInfo);
            }
        });
        // The launch intent has first say. Only when it starts nothing is the install referrer
        // consulted. Only when that returns false is the default app loaded here; a true return
        // means the referrer callback will do the loading.
        if (!handleIntent(getIntent())) {
            if (!launchReferrerApp()) {
                startApp(currentAppGuid);
            }
        }
        // The status bar starts black; the page can later change it through the bridge's
        // setStatusBarColor.
        setStatusBarColor(Color.BLACK);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pending NFC scan is stopped and its dialog dismissed, so the scan does not outlive the
        // visible activity.
        if (NFCManager.getInstance().isNdefScanInProgress()) {
            NFCManager.getInstance().stopNdefScan(this);
            dismissNFCDialog();
        }

        // If recognition was still listening, the page first receives an empty final result so it
        // is not left waiting, and the recognizer is then destroyed.
        if (SpeechRecognitionManager.isSpeechRecognitionAlive()) {
            if (SpeechRecognitionManager.isSpeechRecognitionActive()) {
                executeJavascriptSpeechCallback("", false);
            }

            SpeechRecognitionManager.getInstance().destroySpeechRecognition();
        }
    }

    public void getAppTheme() {
        // The value arrives later through the callback, so appTheme keeps its previous value until
        // the page has answered.
        executeJavascript("window.AppModel.AppTemplate.Presentation.DisplayTheme", appTheme -> this.appTheme = appTheme);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keep the pending media token, its callback and the photo width across activity recreation.
        if (currentMediaToken != null) {
            outState.putString(MEDIA_TOKEN_SAVE_INSTANCE_KEY, currentMediaToken);
        }

        if (currentJavascriptMediaCallback != null) {
            outState.putString(MEDIA_CALLBACK_SAVE_INSTANCE_KEY, currentJavascriptMediaCallback);
        }

        // Only a width that differs from the default is written; on restore, a missing key leaves
        // photoWidth as set in onCreate.
        if (photoWidth != DEFAULT_PHOTO_WIDTH) {
            outState.putInt(PHOTO_WIDTH_SAVE_INSTANCE_KEY, photoWidth);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Each field is restored only when its key exists, so values onSave skipped (null token or
        // callback, default width) keep what onCreate assigned.
        if (savedInstanceState.containsKey(MEDIA_TOKEN_SAVE_INSTANCE_KEY)) {
            currentMediaToken = savedInstanceState.getString(MEDIA_TOKEN_SAVE_INSTANCE_KEY);
        }

        if (savedInstanceState.containsKey(MEDIA_CALLBACK_SAVE_INSTANCE_KEY)) {
            currentJavascriptMediaCallback = savedInstanceState.getString(MEDIA_CALLBACK_SAVE_INSTANCE_KEY);
        }

        if (savedInstanceState.containsKey(PHOTO_WIDTH_SAVE_INSTANCE_KEY)) {
            photoWidth = savedInstanceState.getInt(PHOTO_WIDTH_SAVE_INSTANCE_KEY);
        }
    }

    @Override
    protected void initializeActivityResultHandlers() {
        // Each request code maps to exactly one result method. LOCATION_SETTINGS_CODE is absent
        // because askForLocationSettingsChange registers its handler just before starting the
        // resolution.
        addOnActivityResultHandler(TAKE_PHOTO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent intent) {
                handleTakePhotoResult(resultCode, intent);
            }
        });

        addOnActivityResultHandler(CHOOSE_PHOTO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent intent) {
                handleChoosePhotoResult(resultCode, intent);
            }
        });

        addOnActivityResultHandler(SCAN_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent intent) {
                handleScanResult(resultCode, intent);
            }
        });

        addOnActivityResultHandler(CHOOSE_FILE_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent intent) {
                handleChooseFileResult(resultCode, intent);
            }
        });

        addOnActivityResultHandler(TAKE_VIDEO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent intent) {
                handleTakeVideoResult(resultCode, intent);
            }
        });

        addOnActivityResultHandler(CHOOSE_VIDEO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent intent) {
                handleChooseVideoResult(resultCode, intent);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reuses the launch logic for intents delivered to the running activity, such as NFC
        // discoveries and shortcut or deep-link launches.
        handleIntent(intent);
    }

    /**
     * Reads the notification kind from the "name" extra. OPEN_APP starts the app in appGuid;
     * DEEP_LINK also passes hashState through to the start URL. Any other kind returns false so
     * handleIntent keeps checking the intent.
     */
    private boolean handleNotification(Intent intent) {
        Logger.logDebug("starting from notification...");
        String notificationType = intent.getStringExtra("name");
        switch (notificationType) {
        case "OPEN_APP":
            String appGuid = intent.getStringExtra("appGuid");
            Logger.logDebug("opening application from notification: " + appGuid);
            startApp(appGuid);
            return true;
        case "DEEP_LINK":
            String hashState = intent.getStringExtra("hashState");
            String appId = intent.getStringExtra("appGuid");
            Logger.logDebug("handling deep link: " + appId + " " + hashState);
            startApp(appId, hashState);
            return true;
        default:
            return false;
        }
    }

    /**
     * Checks the intent in a fixed order: notification, NFC action, URL extra, template or app-id
     * extras, then the data URI. Returns true only when it started a load, which lets onCreate
     * skip the referrer and default paths.
     */
    private boolean handleIntent(Intent intent) {
        if (intent.getExtras() != null) {
            Logger.logDebug("main activity handling intent. the extras are: ");
            for (String key : intent.getExtras().keySet())
                Logger.logDebug(key + " : " + intent.getExtras().get(key));
        }
        // A notification intent with an unknown kind falls through to the remaining checks instead
        // of ending here.
        if (intent.hasExtra(EXTRA_IS_NOTIFICATION)) {
            if (handleNotification(intent)) {
                return true;
            }
        }

        if (intent.getAction() != null) {
            String action = intent.getAction();

            // Both NDEF and plain tag discoveries go to handleNFCScanResult, whose return value is
            // final for this intent.
            if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) ||
                    action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
                return handleNFCScanResult(intent);
            }
        }

        if (intent.hasExtra(EXTRA_OPEN_URL_KEY)) {
            String url = intent.getStringExtra(EXTRA_OPEN_URL_KEY);
            // isTrustedUrl requires the host plus a trailing slash as prefix; a rejected URL is
            // logged and the method returns false so other launch paths can run.
            if (!isTrustedUrl(url)) {
                Logger.logDebugException("",
                        new Throwable("Tried to load an untrusted url to main webView via intent. url: " + url));
                return false;
            }
            // Set before loading so the web view client can reset history once this intent-driven
            // page has loaded.
            clearHistoryAfterLoad = true;
            webView.loadUrl(url);
            return true;
        }

        String templateId = null;
        boolean createShortcut = false;

        // The template extra takes precedence over the app-id extra and over any data URI when
        // both are present.
        if (intent.hasExtra(TEMPLATE_ID_EXTRA_KEY)) {
            templateId = intent.getStringExtra(TEMPLATE_ID_EXTRA_KEY);
            createShortcut = intent.getBooleanExtra(CREATE_SHORTCUT_EXTRA_KEY, false);
        } else if (intent.hasExtra(EXTRA_APP_ID_EXTRA)) {
            templateId = intent.getStringExtra(EXTRA_APP_ID_EXTRA);
            createShortcut = intent.hasExtra(CREATE_SHORTCUT_EXTRA_KEY);
        } else if (intent.getData() != null) {

            // Data URIs are examined only when neither id extra was given.
            Uri location = intent.getData();
            // A login URI must carry a returnticket parameter that passes the host-prefix check.
            // Without the parameter, the code goes on to look for an app id in the same URI.
            if ("login".equals(location.getHost())) {
                String returnTicketUrl = location.getQueryParameter("returnticket");

                if (returnTicketUrl != null) {
                    if (!isTrustedUrl(returnTicketUrl)) {
                        Logger.logDebugException("",
                                new Throwable(
                                        "Tried to load an untrusted url to main webView via return ticket. url: " + returnTicketUrl));
                        return false;
                    }
                    webView.loadUrl(returnTicketUrl);
                    return true;
                }
            } else if ("app".equals(location.getHost()) || isAppsheetUri(location)) {
                navigateToDeepLinkUri(location);
                return true;
            }

            if (location.toString().contains(APP_ID_QUERY_PARAMETER_NAME)) {
                templateId = location.getQueryParameter(APP_ID_QUERY_PARAMETER_NAME);
                // The shortcut flag defaults to false when absent. The launch is counted as a
                // shortcut start only when createShortcut is explicitly false: with
                // "appId=X&createShortcut=false" it is logged, with only "appId=X" it is not,
                // because the test below defaults to true.
                createShortcut = location.getBooleanQueryParameter(CREATE_SHORTCUT_QUERY_PARAMETER_NAME, false);

                // opened from an existing shortcut
                if (!location.getBooleanQueryParameter(CREATE_SHORTCUT_QUERY_PARAMETER_NAME, true)) {
                    MixPanel.getInstance().trackShortcutAppStart(templateId);
                    executeJavascript(EventLogHelper.getShortcutAppStartJS(templateId));
                }
            }

            // Falls back to the template extra, which the first branch already proved absent, so
            // templateId stays null in that case.
            if (templateId == null) {
                templateId = intent.getStringExtra(TEMPLATE_ID_EXTRA_KEY);
            }
        }

        // A shortcut is created even when the requested app is already the current one, but in
        // that case nothing is reloaded and false is returned.
        if (!Util.isNullOrEmpty(templateId)) {
            if (createShortcut) {
                HomescreenShortcutManager.createHomescreenShortcutWithToast(this, templateId);
            }

            // Skips reloading when templateId equals currentAppGuid. In onCreate that guid is
            // DEFAULT_APP_GUID, so an intent naming it returns false and the referrer or default
            // path runs.
            if (currentAppGuid == null || !currentAppGuid.equals(templateId)) {
                startApp(templateId);
                return true;
            }
        }

        return false;
    }

    /**
     * Appends a slash to the host before the prefix test, so a URL that only shares the host's
     * leading characters and continues without a slash is refused. A URL beginning with the host
     * followed by "/start" passes.
     */
    private static boolean isTrustedUrl(String url) {
        String host = getAppSheetHost();
        if (!host.endsWith("/")) {
            host = host + "/";
        }

        return url.startsWith(host);
    }

    /**
     * Returns true when it started, or will start, an app load itself. It returns false when this
     * is not the first launch, or when the referrer client throws SecurityException, so onCreate
     * can load the default app.
     */
    private boolean launchReferrerApp() {
        // The first-launch flag is set only in the OK branch below, so a failed referrer lookup is
        // retried on the next cold start.
        if (!SharedPrefUtils.getInstance().isFirstLaunch()) {
            return false;
        }

        // A guid saved by an earlier successful lookup is reused without connecting to the
        // referrer service again.
        if (SharedPrefUtils.getInstance().hasReferrerGuid()) {
            startApp(SharedPrefUtils.getInstance().getReferrerGuid());
            return true;
        }

        // Connection is asynchronous; onCreate receives true at once, and the callback performs
        // the startApp calls.
        try {
            final InstallReferrerClient installReferrerClient = InstallReferrerClient.newBuilder(this).build();
            installReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    try {
                        switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Marks first launch as done before parsing, so a referrer without a
                            // usable guid is not queried again.
                            SharedPrefUtils.getInstance().setFirstLaunch();
                            ReferrerDetails response = installReferrerClient.getInstallReferrer();
                            String referrerString = response.getInstallReferrer();
                            // We get a string with this format:
                            // utm_source=12345678-1234-1234-1234-123456789abc&utm_medium=(not+set)&utm_campaign=(not+set)&anid=adwords_installreferree
                            // so parse it.
                            String[] parts = referrerString.split("&");
                            String appGuid = null;
                            for (String part : parts) {
                                // Takes the text after the first '=' of the utm_source pair; for
                                // "utm_source=G&utm_medium=x", parts[0] gives G, and the loop
                                // stops there.
                                if (part.startsWith("utm_source") && part.contains("=")) {
                                    appGuid = part.split("=")[1];
                                    break;
                                }
                            }
                            // Only a value that Util.isGuid accepts is stored, turned into a
                            // home-screen shortcut and started.
                            if (appGuid != null && Util.isGuid(appGuid)) {
                                Logger.logDebug("InstallReferrer: got guid: " + appGuid);

                                SharedPrefUtils.getInstance().setReferrerGuid(appGuid);

                                HomescreenShortcutManager.createHomescreenShortcutWithToast(MainActivity.this, appGuid);
                                startApp(appGuid);
                            }
                            break;
                        default:
                            Logger.logDebug("InstallReferrer: Failed to start connection. responseCode: " + responseCode);
                            break;
                        }
                        // Runs for every response code. After a referred guid was started,
                        // currentAppGuid already holds it, so this reloads that same app;
                        // otherwise the default app is started.
                        startApp(currentAppGuid);
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                        CrashlyticsHelper.logException(ex);
                        startApp(currentAppGuid);
                    } finally {
                        // The connection is closed for every response except
                        // FEATURE_NOT_SUPPORTED.
                        if (responseCode != InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED)
                            installReferrerClient.endConnection();
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (SecurityException e) {
            Logger.logDebugException(
                    "Security exception thrown from installReferrerClient. Loading default app instead of referred app",
                    e);
            return false;
        }
        // True means the referrer callback has taken over loading, even though no app is loaded
        // yet at this point.
        return true;
    }

    /**
     * Loads the start URL without going through startApp, so currentAppGuid keeps its previous
     * value until the page reports the new guid.
     */
    private void navigateToDeepLinkUri(Uri location) {
        // On the host form the guid is the second path segment: path "/start/G" gives segments
        // ["start", "G"] and G. Other URIs read the appGuid query parameter.
        String appGuid = isAppsheetUri(location) ? location.getPathSegments().get(1) : location.getQueryParameter("appGuid");
        String uriAsString = location.toString();
        // Everything from the first '#' of the full URI becomes the hash state; without a '#' the
        // hash is a bare "#".
        String hashState = uriAsString.contains("#") ? uriAsString.substring(uriAsString.indexOf("#")) : "#";
        webView.loadUrl(getStartUrlForApp(appGuid, hashState, false));
    }

    /**
     * Matches the fixed host with at least two path segments, the first being "start". Callers
     * rely on the size check before reading segment 1.
     */
    private static boolean isAppsheetUri(Uri location) {
        return "www.appsheet.com".equals(location.getHost())
                && location.getPathSegments().size() >= 2
                && "start".equals(location.getPathSegments().get(0));
    }

    /**
     * The version name is read once per activity and cached, including the fallback after a lookup
     * failure.
     */
    private String getAppVersion() {
        if (cachedAppVersion != null) {
            return cachedAppVersion;
        }
        try {
            cachedAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception x) {
            Logger.logDebugException("failed to get version name", x);
            cachedAppVersion = DEFAULT_APP_VERSION;
        }
        return cachedAppVersion;
    }

    /**
     * Builds the host URL plus a fixed query string and the hash. For guid "abc", hash "#v" and no
     * close-after-sync, it is host +
     * "?appver=<version>&android=true&from=abc&closeAfterSync=false&a=1t&osv=<release>&wlg=appsheet-"
     * + DEFAULT_APP_GUID + "&whitelabel=true#v".
     */
    private String getStartUrlForApp(String appGuid, String hashState, boolean closeAfterSync) {
        // Allow only urls that start with #
        if (!Util.isNullOrEmpty(hashState) && hashState.charAt(0) != '#') {
            Toaster.displayToast("Invalid deep link.");
            hashState = "";
        }
        // "?" separates only the first parameter; every later one is joined with "&".
        String paramSeperator = "?";
        String parameters = "";
        parameters += paramSeperator + "appver=" + getAppVersion();
        paramSeperator = "&";
        parameters += paramSeperator + "android=true";
        parameters += paramSeperator + "from=" + appGuid;
        parameters += paramSeperator + "closeAfterSync=" + closeAfterSync;
        parameters += paramSeperator + "a=1t";
        parameters += paramSeperator + "osv=" + Build.VERSION.RELEASE;
        // Whatever the requested app, the wlg parameter always names DEFAULT_APP_GUID.
        parameters += paramSeperator + "wlg=appsheet-" + DEFAULT_APP_GUID;
        parameters += paramSeperator + "whitelabel=true";

        // A non-empty hash without a leading '#' was already replaced by an empty string above,
        // after a toast, so the URL then ends at the query.
        return getAppSheetHost() + parameters + hashState;
    }

    /**
     * Plain launch: empty hash and closeAfterSync false.
     */
    private String getStartUrlForApp(String appGuid) {
        return getStartUrlForApp(appGuid, "", false);
    }

    /**
     * Bridge calls arrive off the UI thread, so the visibility change is posted to it; INVISIBLE
     * keeps the view's layout space.
     */
    public void hideLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void showLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The base setup runs first and MainMebViewClient is then installed over whatever client it
     * set, giving the page access to the offline cache and photo storage.
     */
    @Override
    protected void setupWebView() {
        super.setupWebView();
        webView.setWebViewClient(new MainWebViewClient(this, offlineCache, photoStorage));
    }

    /**
     * Every startApp overload records the guid before loading, so currentAppGuid reflects the
     * requested app even before the page confirms it through setCurrentAppGuid.
     */
    private void startApp(String appGuid) {
        currentAppGuid = appGuid;
        webView.loadUrl(getStartUrlForApp(appGuid));
    }

    /**
     * @param appGuid
     * @param hashState
     */
    private void startApp(String appGuid, String hashState) {
        currentAppGuid = appGuid;
        webView.loadUrl(getStartUrlForApp(appGuid, hashState, false));
    }

    /**
     * closeAfterSync is copied into the start URL's closeAfterSync parameter.
     */
    private void startApp(String appGuid, String hashState, boolean closeAfterSync) {
        currentAppGuid = appGuid;
        webView.loadUrl(getStartUrlForApp(appGuid, hashState, closeAfterSync));
    }

    @Override
    protected WebView getWebView() {
        return webView;
    }

    /**
     * Each call creates a new bridge object; its state lives in fields of the enclosing activity,
     * apart from its location listener.
     */
    @Override
    protected Object getJavascriptInterface() {
        return new JeeneeAndroidJavascriptInterface();
    }

    @Override
    protected String getJavascriptInterfaceName() {
        return JeeneeAndroidJavascriptInterface.NAME;
    }

    /**
     * Get current app long name
     * @return app long name
     */
    public String getCurrentAppLongName() {
        return currentAppLongName;
    }

    private class JeeneeAndroidJavascriptInterface {

        public static final String NAME = "JeeneeAndroid";

        @JavascriptInterface
        public void setOnSyncRequiredListener(final String js) {
            Logger.logDebug("JeeneeAndroid - setOnSyncRequiredListener");
            SyncRequiredManager.getInstance().setOnSyncRequiredListener(new SyncRequiredManager.OnSyncRequiredListener() {
                @Override
                public void onSyncRequired(String appGuid) {
                    JsCallbackBuilder jsb = new JsCallbackBuilder(js);
                    jsb.insertStringParameter(appGuid);
                    executeJavascript(jsb.toString());
                }
            });
        }

        @JavascriptInterface
        public void setOnNetworkConnectivityChangedListener(final String js) {
            Logger.logDebug("JeeneeAndroid - setOnNetworkConnectivityChangedListener");
            // The callback receives true or false as connectivity changes; the manager was already
            // started in onCreate.
            networkStateChangeManager.setListener(new NetworkStateChangeManager.NetworkStateChangeListener() {
                @Override
                public void onChange(boolean isConnected) {
                    JsCallbackBuilder jsb = new JsCallbackBuilder(js);
                    jsb.insertBooleanParameter(isConnected);
                    executeJavascript(jsb.toString());
                }
            });
        }

        @JavascriptInterface
        public void openDiagnosticsActivity() {
            Logger.logDebug("JeeneeAndroid - openDiagnosticsActivity");
            MainActivity.this.openDiagnosticsActivity();
        }

        @JavascriptInterface
        public void setGalleryEnabledForImagePicker(boolean isEnabled) {
            Logger.logDebug("JeeneeAndroid - setGalleryEnabledForImagePicker");
            galleryEnabledForPhotoPicker = isEnabled;
        }

        /**
         * Set callback for firebase refresh token.
         *
         * @param js - js to invoke in order to notify caller on the new token value.
         */
        @JavascriptInterface
        public void setOnTokenRefreshListener(final String js) {
            Logger.logDebug("JeeneeAndroid - setOnTokenRefreshListener");
            final FirebaseTokenContainer tokenContainer = FirebaseTokenContainer.getInstance(MainActivity.this);
            // On each token change the callback gets three string arguments: the token, the text
            // "true" and DEFAULT_APP_GUID.
            tokenContainer.setOnTokenRefreshListener(new FirebaseTokenContainer.OnTokenRefreshListener() {
                @Override
                public void onTokenChange(String token) {
                    JsCallbackBuilder builder = new JsCallbackBuilder(js);
                    builder
                            .insertStringParameter(token)
                            .insertStringParameter(String.valueOf(true))
                            .insertStringParameter(DEFAULT_APP_GUID);
                    executeJavascript(builder.toString());
                }
            });
        }

        @JavascriptInterface
        public void GoogleSignIn(String url) {
            Logger.logDebug("JeeneeAndroid - GoogleSignIn");
            ExternalBrowserLoginHelper.initiateExternalBrowserLogin(MainActivity.this, Uri.parse(url));
            String hideLoginPageScript = AssetHelper.getAsset(MainActivity.this, "onLogin.js");
            executeJavascript(hideLoginPageScript, true);
        }

        @JavascriptInterface
        public void triggerChromeInstall() {
            Logger.logDebug("JeeneeAndroid - triggerChromeInstall");
            final Intent launchIntent = new Intent(MainActivity.this, MissingBrowserActivity.class);
            MainActivity.this.startActivity(launchIntent);
        }

        @JavascriptInterface
        public void openInNativeBrowser(String url) {
            Logger.logDebug("JeeneeAndroid - openInNativeBrowser");
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                MainActivity.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toaster.displayToast("No app can handle url: " + url);
            }
        }

        @JavascriptInterface
        public void navigateToApp(String appGuid, String hash) {
            Logger.logDebug("JeeneeAndroid - navigateToApp");
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startApp(appGuid, hash);
                }
            });
        }

        @JavascriptInterface
        public void hideLoadingView() {
            Logger.logDebug("JeeneeAndroid - hideLoadingView");
            MainActivity.this.hideLoadingView();
        }

        @JavascriptInterface
        public void navigateToAppAndCloseAfterSync(final String appId, final String hash) {
            Logger.logDebug("JeeneeAndroid - navigateToAppAndCloseAfterSync");
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startApp(appId, hash, true);
                }
            });
        }

        @JavascriptInterface
        public void pushToWearable() {
            Logger.logDebug("JeeneeAndroid - pushToWearable");
            Logger.logDebug("wearable is not yet enabled");
        }

        @JavascriptInterface
        public void subscribeToApps(final String currentAppGalleryOrApp, final String items) {
            Logger.logDebug("JeeneeAndroid - subscribeToApps");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handleRequestToSubscribeToApps(currentAppGalleryOrApp, items);
                }
            }).start();
        }

        @JavascriptInterface
        public void createShortcut(String appGuid) {
            Logger.logDebug("JeeneeAndroid - createShortcut");
            HomescreenShortcutManager.createHomescreenShortcutWithToast(MainActivity.this, appGuid);
        }

        @JavascriptInterface
        public void scanBarcode(String callback) {
            Logger.logDebug("JeeneeAndroid - scanBarcode");
            final Intent launchIntent = new Intent(MainActivity.this, ScanActivity.class);
            launchIntent.putExtra(ScanActivity.CALLBACK_EXTRA_KEY, callback);
            MainActivity.this.startActivityForResult(launchIntent, SCAN_REQUEST_CODE);
        }

        @JavascriptInterface
        public void scanCode(String callback) {
            Logger.logDebug("JeeneeAndroid - scanCode");
            final Intent launchIntent = new Intent(MainActivity.this, ScanActivity.class);
            launchIntent.putExtra(ScanActivity.CALLBACK_EXTRA_KEY, callback);
            MainActivity.this.startActivityForResult(launchIntent, SCAN_REQUEST_CODE);
        }

        @JavascriptInterface
        public void goBack(final boolean useBrowserBack) {
            Logger.logDebug("JeeneeAndroid - goBack");
            MainActivity.this.goBack(useBrowserBack);
        }

        @JavascriptInterface
        public void takePhoto(String callback) {
            Logger.logDebug("JeeneeAndroid - takePhoto");
            getPhotoFromUser(callback);
        }

        @JavascriptInterface
        public void takeVideo(String callback) {
            Logger.logDebug("JeeneeAndroid - takeVideo");
            getVideoFromUser(callback);
        }

        @JavascriptInterface
        public void enableWebViewDebugging() {
            Logger.logDebug("JeeneeAndroid - enableWebViewDebugging");
            makeWebViewDebuggable();
        }

        /**
         * Checks file tokens first and returns the file as Base64. Otherwise it loads the photo
         * from PhotoStorage at photoWidth and encodes it. Any missing result gives an empty
         * string.
         */
        @JavascriptInterface
        public String getBase64Photo(String photoIdOrToken) {
            Logger.logDebug("JeeneeAndroid - getBase64Photo. token: " + photoIdOrToken);
            Uri uri = FileStorage.getInstance().getUriForToken(MainActivity.this, photoIdOrToken);
            if (uri != null) {
                String base64Photo = Util.getFileAsBase64String(uri);
                if (base64Photo == null) {
                    Toaster.displayToast("error occurred while uploading a file/image");
                    return "";
                }
                return base64Photo;
            }
            final Bitmap bitmap = photoStorage.getPhoto(MainActivity.this, currentAppGuid, photoIdOrToken, photoWidth);
            return bitmap != null ? BitmapUtil.bitmapToBase64(bitmap) : "";
        }

        @JavascriptInterface
        public void getFileStorageUrl(final String token, final String callback) {
            Logger.logDebug("JeeneeAndroid - getFileStorageUrl");
            FireBaseStorageHelper.getInstance().getFileDownloadUrl(token, new FireBaseStorageHelper.GetFileDownloadUrlListener() {
                @Override
                public void onSuccess(String url) {
                    Logger.logDebug("getFileStorageUrl success");
                    String script = callback.replace("{0}", url);
                    executeJavascript(script);
                }

                @Override
                public void onFailure(String status) {
                    Logger.logDebug("getFileStorageUrl failure. Status: " + status + "\t Token: " + token);
                    CrashlyticsHelper.logException(new Throwable("Failed to get storage url"));
                    boolean customError = "missing_auth_token".equals(status);
                    String errorMessage = customError ? status : "";
                    String script = callback.replace("{0}", errorMessage);
                    executeJavascript(script);
                }
            });
        }

        @JavascriptInterface
        public void clearPhotoStorageForCurrentApp() {
            Logger.logDebug("JeeneeAndroid - clearPhotoStorageForCurrentApp");
            StorageUtils.clearInternalStorage(currentAppGuid);
            StorageUploadSessionDataBase.clearStorage(currentAppGuid);
        }

        @JavascriptInterface
        public void printFiles() {
            Logger.logDebug("JeeneeAndroid - printFiles");
        }

        @JavascriptInterface
        public String returnPhoto() {
            Logger.logDebug("JeeneeAndroid - returnPhoto");
            String token = currentMediaToken;
            currentMediaToken = null;
            return token;
        }

        @JavascriptInterface
        public void externalLink(String url) {
            Logger.logDebug("JeeneeAndroid - externalLink");
            resolveAndStartExternalUrl(url);
        }

        public void externalIntent(String url) {
            Logger.logDebug("JeeneeAndroid - externalIntent");
            startIntentUri(url);
        }

        @JavascriptInterface
        public void shareText(String text, String subject) {
            Logger.logDebug("JeeneeAndroid - shareText");
            ShareManager.shareWithAnyApp(MainActivity.this, subject, text);
        }

        @JavascriptInterface
        public void openMap(String url) {
            Logger.logDebug("JeeneeAndroid - openMap");
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            MainActivity.this.startActivity(intent);
        }

        @JavascriptInterface
        public void clearCache() {
            Logger.logDebug("JeeneeAndroid - clearCache");
            offlineCache.clearCache(MainActivity.this);
        }

        /**
         * Caches the given urls for the app template on a background thread and runs the callback when done.
         *
         * @param urlJSONList   JSONArray of urls.
         * @param templateName  App's long name.
         * @param onCompleteJs  javascript to run once caching has finished.
         */
        @JavascriptInterface
        public void cacheFiles(final String urlJSONList, final String templateName, final String onCompleteJs) {
            Logger.logDebug("JeeneeAndroid - cacheFiles");
            currentCacheContextLongName = templateName;
            new Thread(new Runnable() { // Start a new thread to perform the action
                @Override
                public void run() {
                    Logger.logDebug("parsing encoded url caching list of character length: " + urlJSONList.length());

                    JSONArray urlsJSON;
                    try {
                        // Malformed JSON ends the work silently: nothing is cached and
                        // onCompleteJs never runs.
                        urlsJSON = new JSONArray(urlJSONList);
                    } catch (JSONException x) {
                        Logger.logDebugException("failed to parse json array passed into javascriptcache files interface: " + urlJSONList, x);
                        return;
                    }
                    Logger.logDebug("parsed url caching list, it contained this many urls: " + urlsJSON.length());
                    final ArrayList<String> urlsForCaching = new ArrayList<>(urlsJSON.length());
                    // If reading an element fails, the URLs collected so far are still cached.
                    try {
                        for (int i = 0; i < urlsJSON.length(); i++) {
                            urlsForCaching.add(urlsJSON.get(i).toString());
                        }
                    } catch (Exception x) {
                        Logger.logDebugException("failed to interpret json array", x);
                    }

                    Logger.logDebug("starting to cache files");
                    // The auth cookie last set by the page is passed along, so setAuthCookie
                    // should come before caching authenticated URLs.
                    offlineCache.setCachedFilesForAppTemplate(MainActivity.this,
                            templateName,
                            authCookie,
                            urlsForCaching.toArray(new String[urlsForCaching.size()]),
                            new Runnable() {
                                @Override
                                public void run() {
                                    Logger.logDebug("finished caching, running callback");
                                    // The completion runnable may run on a worker thread, so the
                                    // script is posted to the UI thread before it runs.
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            executeJavascript(onCompleteJs);
                                        }
                                    });
                                }
                            });
                }
            }).start();
        }

        /**
         * Sets the long name of the current app.
         *
         * @param templateLongName the app's long name
         */
        @JavascriptInterface
        public void setCurrentTemplate(String templateLongName) {
            // The long name also tags analytics and crash reports for the rest of the session.
            Logger.logDebug("JeeneeAndroid - setCurrentTemplate:\t" + templateLongName);
            currentAppLongName = templateLongName;
            MixPanel.getInstance().setAppName(currentAppLongName);
            CrashlyticsHelper.setAppName(currentAppLongName);
        }

        @JavascriptInterface
        public void setCurrentAppGuid(String currentAppGuid, boolean currentAppHasAutomaticUpdates) {

            // Rollouts and theme are requested from the page before the field changes, so both
            // refer to whichever page is loaded now.
            Logger.logDebug("JeeneeAndroid - setCurrentAppGuid:\t" + currentAppGuid);
            // The app is added to stored subscriptions and its topics are subscribed before the
            // guid is recorded.
            getRollOuts();
            getAppTheme();
            subscriptionStore.subscribeForNotifications(currentAppGuid);
            FirebaseTopicSubscriber.getInstance().subscribeToTopics(MainActivity.this,
                    FirebaseTopicGenerator.getTopicsForAppGuid(currentAppGuid));
            // The parameter shadows the field, so the outer instance is named explicitly here.
            MainActivity.this.currentAppGuid = currentAppGuid;
            MainActivity.this.currentAppHasAutomaticUpdates = currentAppHasAutomaticUpdates;
            MixPanel.getInstance().setAppGuid(MainActivity.this.currentAppGuid);
            CrashlyticsHelper.setAppGuid(MainActivity.this.currentAppGuid);
            DynanmicShortcutsManager.createDynamicShortcut(MainActivity.this, currentAppGuid);
        }

        @JavascriptInterface
        public void clearCookies() {
            Logger.logDebug("JeeneeAndroid - clearCookies");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        // nothing to do
                    }
                });
            }
        }

        @JavascriptInterface
        public void setMaxImageResolution(String maxImageWidth) {
            Logger.logDebug("JeeneeAndroid - setMaxImageResolution: " + maxImageWidth);
            photoWidth = Integer.parseInt(maxImageWidth);
        }

        @JavascriptInterface
        public void setAuthCookie(String value) {
            Logger.logDebug("JeeneeAndroid - setAuthCookie");
            authCookie = value;
        }
        @JavascriptInterface
        public void closeAppSheet(String reason) {
            Logger.logDebug("JeeneeAndroid - closeAppSheet");
            finish();
        }

        /**
         * Sets the status bar color on the UI thread.
         *
         * @param color Color hex value in string format
         */
        @JavascriptInterface
        public void setStatusBarColor(String color) {
            Logger.logDebug("JeeneeAndroid - setStatusBarColor");
            // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB". Unparseable text
            // is logged and the bar is left unchanged.
            int argb;
            try {
                argb = Color.parseColor(color);
            } catch (Exception x) {
                Logger.logDebugException("failed to parse requested status bar color: \"" + color + "\"", x);
                return;
            }
            // argb is effectively final, so the posted runnable can use it on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.setStatusBarColor(argb);
                }
            });
        }

        /**
         * One listener per bridge object, so each registration with LocationManager gets the same
         * instance.
         */
        private LocationManager.OnLocationUpdateListener locationUpdateListener = new LocationManager.OnLocationUpdateListener() {
            @Override
            public void onLocationUpdate(Location location) {
                String locationJSON = new LocationModel(location).toJSON();
                executeJavascriptLocationCallback(locationJSON);
            }

            @Override
            public void onLocationFailure(LocationManager.LocationError error, Exception e) {
                Logger.logDebug("Location failure: " + error.name() + "\t" + e.getMessage());
                // A missing permission shows the retry dialog. Disabled location settings ask the
                // user to turn them on. Any other failure sends a JSON error to the location
                // callback.
                switch (error) {
                case NO_PERMISSION:
                    showLocationPermissionMissingDialog();
                    break;
                case LOCATION_SETTINGS:
                    // The cast assumes LocationManager reports LOCATION_SETTINGS only together
                    // with a ResolvableApiException.
                    askForLocationSettingsChange((ResolvableApiException) e);
                    break;
                case OTHER:
                    executeJavascriptLocationFailureCallback("Unknown error");
                    break;
                }
            }
        };

        @JavascriptInterface
        public void startLocationUpdates(String callback, long intervalMillis, long fastestInterval, final int priority) {
            Logger.logDebug("JeeneeAndroid - startLocationUpdates with interval");

            startLocationUpdates(callback, new LocationConfigurationParams(intervalMillis, fastestInterval, priority));
        }

        @JavascriptInterface
        public void startLocationUpdates(String callback) {
            Logger.logDebug("JeeneeAndroid - startLocationUpdates");
            startLocationUpdates(callback, null);
        }

        /**
         * Callback and params are stored before asking for permission, because the permission
         * callback reads both fields later.
         */
        private void startLocationUpdates(String callback, LocationConfigurationParams params) {
            currentJavascriptLocationCallback = callback;

            currentLocationConfigurationParams = params;

            // The log ties an IllegalStateException here to a permission request already in
            // flight; the request is dropped without calling the page back.
            try {
                explicitlyRequestPermission(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION),
                        PERMISSION_REQUEST_FOR_LOCATION, new PermissionResultCallback() {
                            @Override
                            public void onPermissionResult(int[] grantedResults, Status status) {
                                if (status == Status.Success) {
                                    startLocationUpdatesAfterPermission();
                                } else {
                                    showLocationPermissionMissingDialog();
                                }
                            }
                        });
            } catch (IllegalStateException e) {
                Logger.logDebug("Jeenee locationupdates: multiple permission requests");
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void stopLocationUpdates() {
            Logger.logDebug("JeeneeAndroid - stopLocationUpdates");
            LocationManager.getInstance().stopLocationUpdates();
            // clear current cb
            currentJavascriptLocationCallback = null;
        }

        /**
         * Registration happens only after permission, or after the settings resolution, has
         * succeeded.
         */
        private void startLocationUpdatesAfterPermission() {
            if (currentLocationConfigurationParams != null) {
                LocationManager.getInstance().registerForLocation(locationUpdateListener, currentLocationConfigurationParams);
            } else {
                LocationManager.getInstance().registerForHighAccuracyLocation(locationUpdateListener);
            }
        }

        /**
         * Pressing the dialog button asks for permission a second time; a second refusal sends
         * "Location permission denied" to the callback.
         */
        private void showLocationPermissionMissingDialog() {
            displayErrorDialog(getResources().getString(R.string.permission_not_granted_dialog_title),
                    Util.getStringWithAppName(R.string.permission_not_granted_location_dialog_subtitle),
                    getResources().getString(R.string.permission_not_granted_ok_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            explicitlyRequestPermission(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION),
                                    PERMISSION_REQUEST_FOR_LOCATION, new PermissionResultCallback() {
                                        @Override
                                        public void onPermissionResult(int[] grantedResults, Status status) {
                                            if (status == Status.Success) {
                                                startLocationUpdatesAfterPermission();
                                            } else {
                                                executeJavascriptLocationFailureCallback("Location permission denied");
                                            }
                                        }
                                    });
                        }
                    }, null);
        }

        /**
         * The handler is registered before the resolution starts, so the settings screen's result
         * finds it. RESULT_OK restarts registration; any other result reports "Device location is
         * off".
         */
        private void askForLocationSettingsChange(ResolvableApiException e) {
            try {
                addOnActivityResultHandler(LOCATION_SETTINGS_CODE, new ActivityResultHandler() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == RESULT_OK) {
                            startLocationUpdatesAfterPermission();
                        } else {
                            executeJavascriptLocationFailureCallback("Device location is off");
                        }
                    }
                });
                e.startResolutionForResult(MainActivity.this, LOCATION_SETTINGS_CODE);
            } catch (IntentSender.SendIntentException sendIntentException) {
                sendIntentException.printStackTrace();
            } catch (IllegalStateException stateException) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void startNFCScan(String callback) {
            Logger.logDebug("JeeneeAndroid - startNFCScan");

            // No adapter or a disabled adapter only shows a toast; the page's callback is not run
            // in either case.
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(MainActivity.this);
            if (adapter == null) {
                Toaster.displayToast("Your device does not support NFC");
            } else if (!adapter.isEnabled()) {
                Toaster.displayToast("NFC is disabled in your device's settings");
            } else {
                showNFCDialog();

                // The intent targets this activity class with the callback attached, so the scan
                // result reaches handleIntent and then handleNFCScanResult with the callback
                // extra.
                final Intent launchIntent = new Intent(MainActivity.this, MainActivity.this.getClass());
                launchIntent.putExtra(NFC_CALLBACK_EXTRA_KEY, callback);

                NFCManager.getInstance().startNdefScan(MainActivity.this, launchIntent, NFC_SCAN_CODE);
            }
        }

        @JavascriptInterface
        public void onJavaScriptLoaded() {
            Logger.logDebug("JeeneeAndroid - onJavaScriptLoaded");
            isJavaScriptLoaded = true;

            // Only a non-empty result is treated as a user id and sent to crash reporting and
            // analytics.
            executeJavascript("AppState.UserInformation.Id", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (!TextUtils.isEmpty(s)) {
                        CrashlyticsHelper.setUserId(s);
                        MixPanel.getInstance().setUserId(s);

                        Logger.logDebug("Got user ID: " + s);
                    }
                }
            });
        }

        @JavascriptInterface
        public void chooseFile(String callback) {
            Logger.logDebug("JeeneeAndroid - chooseFile");
            MainActivity.this.chooseFile(callback);
        }

        @JavascriptInterface
        public void startSpeechRecognition(final String callback) {
            Logger.logDebug("JeeneeAndroid - startSpeechRecognition");
            MainActivity.this.startSpeechRecognition(callback);
        }

        @JavascriptInterface
        public void stopSpeechRecognition() {
            Logger.logDebug("JeeneeAndroid - stopSpeechRecognition");
            MainActivity.this.stopSpeechRecognition();
        }

        @JavascriptInterface
        public void printUrlStorage() {
            Logger.logDebug("JeeneeAndroid - printUrlStorage");
            StorageUploadSessionDataBase.printStorage();
        }

        @JavascriptInterface
        public void setStorageAuth(String authToken) {
            Logger.logDebug("JeeneeAndroid - setStorageAuth");
            FireBaseStorageHelper.getInstance().setAuthToken(authToken);
        }

        @JavascriptInterface
        public void revokeStorageAuth() {
            Logger.logDebug("JeeneeAndroid - revokeStorageAuth");
            FireBaseStorageHelper.getInstance().revokeStorageAuth();
        }

        @JavascriptInterface
        public void setNativeLocalizationStrings(String json) {
            Logger.logDebug("JeeneeAndroid - setNativeLocalizationString");
            // Null, empty or "undefined" input, and JSON that fails to parse, all reset the map to
            // null, which makes getLocalizeStringOrDefault return default strings.
            if (!Util.isNullOrEmpty(json) && !"undefined".equals(json)) {
                try {
                    localizationStrings = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    localizationStrings = null;
                }
            } else {
                localizationStrings = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Analytics are flushed before the base teardown; the cache listeners are removed
        // afterwards so no forwarding outlives the activity.
        MixPanel.getInstance().flush();
        super.onDestroy();
        offlineCache.clearCacheCompletedListener();
        offlineCache.clearCacheProgressListener();
    }

    /**
     * Dialog item 0 takes a photo, 1 picks from the gallery, and 2 (cancel) or a dismissal does
     * nothing, so the stored media callback is not run.
     */
    private void openPhotoSourcePicker() {
        AlertDialog.Builder builder = getAlertDialogBuilder(this);
        builder.setTitle(getLocalizeStringOrDefault(R.string.select_photo_source_title));
        CharSequence items[] = new CharSequence[]{getLocalizeStringOrDefault(R.string.take_photo_source), getLocalizeStringOrDefault(R.string.choose_existing_source), getLocalizeStringOrDefault(R.string.cancel)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0: // take photo
                    requestCameraPermissions(false);
                    break;
                case 1: // choose existing
                    requestGalleryPermissions(false);
                    break;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Creates the output location and its token before the camera starts, so the result handler
     * can find the file through currentMediaToken.
     */
    private Intent getTakePhotoIntent() {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PhotoStorage.UriTokenPair uriTokenPair = photoStorage.createUniqueUri(this.getApplicationContext(), false);
        currentMediaToken = uriTokenPair.getToken();
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriTokenPair.getUri());
        return takePhotoIntent;
    }

    /**
     * Picking from the external image store; getPhotoFromGallery falls back to a GET_CONTENT
     * picker when no app handles this.
     */
    private Intent getChoosePhotoIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Like getTakePhotoIntent, but the URI is created for video and the duration limit is passed
     * to the camera.
     */
    private Intent getTakeVideoIntent() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_MAX_DURATION_LIMIT);
        PhotoStorage.UriTokenPair uriTokenPair = photoStorage.createUniqueUri(this.getApplicationContext(), true);
        currentMediaToken = uriTokenPair.getToken();
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriTokenPair.getUri());
        return takeVideoIntent;
    }

    private Intent getChooseVideoIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * The callback travels through ScanActivity and back in the result intent.
     */
    private void handleScanResult(int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            String callback = intent.getStringExtra(ScanActivity.CALLBACK_EXTRA_KEY);
            String result = intent.getStringExtra(ScanActivity.SCANNED_TEXT_KEY);
            // The scanned text is escaped for a JavaScript string literal before it replaces {0},
            // so quotes or newlines in a barcode keep the script well-formed.
            result = StringEscapeUtils.escapeEcmaScript(result);

            callback = callback.replace("{0}", result);
            executeJavascript(callback);
        }

        // The event script is run whenever the result intent carries it, even when the scan itself
        // was cancelled.
        if (intent != null) {
            String javascriptEvent = intent.getStringExtra(ScanActivity.CONCORD_EVENT_JS_KEY);
            if (!TextUtils.isEmpty(javascriptEvent)) {
                executeJavascript(javascriptEvent);
            }
        }
    }

    /**
     * Handles the scan result of an NFC tag.
     *
     * @param data result intent, includes the extras from invocation of nfc scan and android parameters
     * @return true if the current intent required a load url operation. false otherwise.
     */
    private boolean handleNFCScanResult(Intent data) {
        // check if this is a callback for the NFC library.
        if (!data.hasExtra(NFC_CALLBACK_EXTRA_KEY)) {
            // This branch handles a tag that launched or resumed the app. A URI with the app's own
            // scheme is a deep link; a URI under the host is loaded directly; anything else is
            // logged and refused.
            Uri dataUri = data.getData();
            if (dataUri == null) {
                return false;
            }
            String dataString = dataUri.toString();
            if (dataString.startsWith(getString(R.string.url_scheme))) {
                navigateToDeepLinkUri(data.getData());
            } else if (isTrustedUrl(dataString)) {
                webView.loadUrl(dataString);
            } else {
                Logger.logDebugException("Untrusted url", new Throwable("NFC contained untrusted uri: " + dataString));
                return false;
            }
            return true;
        }

        // A scan that is still running is stopped and its dialog closed before the records are
        // read.
        if (NFCManager.getInstance().isNdefScanInProgress()) {
            NFCManager.getInstance().stopNdefScan(this);
        }

        dismissNFCDialog();

        String callback;

        // In case of a scan we have a callback
        if (data.hasExtra(NFC_CALLBACK_EXTRA_KEY)) {
            callback = data.getStringExtra(NFC_CALLBACK_EXTRA_KEY);
        } else {
            Logger.logDebug("NFC scan result intent don't have a callback");
            return false;
        }

        // NFCManager signals problems with the sentinel strings "no records" and "error"; each
        // produces a toast and the callback is not run.
        String records = NFCManager.getInstance().getRecordsFromIntent(data);
        if ("no records".equals(records)) {
            Toaster.displayToast(getString(R.string.nfc_error_no_records));
            return false;
        } else if ("error".equals(records)) {
            Toaster.displayToast(getString(R.string.nfc_error_general));
            return false;
        }

        callback = callback.replace("{0}", records);
        executeJavascript(callback);

        // False even after a successful callback, because no page load was started.
        return false;
    }

    private void showNFCDialog() {
        AlertDialog.Builder builder = getAlertDialogBuilder(this);
        builder.setTitle(getLocalizeStringOrDefault(R.string.nfc_dialog_title));
        builder.setMessage(getLocalizeStringOrDefault(R.string.nfc_dialog_body));
        // The dialog cannot be cancelled by tapping outside; only the cancel button stops the
        // scan.
        builder.setCancelable(false);
        builder.setNegativeButton(getLocalizeStringOrDefault(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NFCManager.getInstance().stopNdefScan(MainActivity.this);
                dialog.dismiss();
            }
        });

        mNFCDialog = builder.create();
        mNFCDialog.show();
    }

    /**
     * The field is cleared only when the dialog was showing.
     */
    private void dismissNFCDialog() {
        if (mNFCDialog != null && mNFCDialog.isShowing()) {
            mNFCDialog.dismiss();
            mNFCDialog = null;
        }
    }

    /**
     * Relies on currentMediaToken set by getTakePhotoIntent, or restored after recreation; without
     * it the photo cannot be located.
     */
    private void handleTakePhotoResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Logger.logDebug("Image log: handleTakePhotoResult");
            if (currentMediaToken == null) {
                Logger.logDebug("currentMediaToken is null");
                CrashlyticsHelper.logException(new Exception("Can't find taken photo since token is null"));
                Toaster.displayToast("Failed to find image");
                return;
            }
            // The token resolves to a path or URI string, which is then used for the gallery
            // broadcast, the internal copy and the upload.
            String filePath = photoStorage.getFilePathOrUriForToken(this.getApplicationContext(), currentMediaToken);

            exposeMediaToGallery(filePath);

            // The internal copy is saved at photoWidth before the upload task starts.
            PhotoStorage.savePhotoToInternalStorage(filePath, currentAppGuid, photoWidth);

            getPhotoAndPassToStorageAsync(currentMediaToken, currentAppGuid, currentAppHasAutomaticUpdates);

            // The page is notified right away; the upload keeps running in the background.
            executeJavascriptMediaCallback();
        } else {
            Toaster.displayToast("Failed to save image");
            Logger.logDebug("did not successfully take a photo");
            // On a cancelled capture the pre-created output entry is removed, on Android 10 and
            // later only.
            deleteCurrentMedia();
        }
    }

    /**
     * Same sequence as handleTakePhotoResult, plus duration and size tracking. A recorded video
     * over the limit is still kept; only the limitExceeded flag is reported.
     */
    private void handleTakeVideoResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (currentMediaToken == null) {
                Logger.logDebug("currentMediaToken is null");
                CrashlyticsHelper.logException(new Exception("Can't find taken video since token is null"));
                Toaster.displayToast("Failed to take video");
                return;
            }
            String filePath = photoStorage.getFilePathOrUriForToken(this.getApplicationContext(), currentMediaToken);

            exposeMediaToGallery(filePath);

            VideoStorage.saveVideoToInternalStorage(filePath, currentAppGuid);

            Uri videoUri = Uri.parse(filePath);
            // Milliseconds become whole seconds by integer division: 12500 ms gives 12, which
            // exceeds 10, while 10900 ms gives 10 and does not.
            long duration = Util.getVideoDuration(videoUri) / 1000; // seconds
            boolean limitExceeded = duration > VIDEO_MAX_DURATION_LIMIT;
            long size = Util.fileSizeFromUri(videoUri);
            MixPanel.getInstance().trackVideoTaken(false, duration, size, limitExceeded);
            executeJavascript(EventLogHelper.getVideoTakenJS(false, duration, size, limitExceeded));

            getPhotoAndPassToStorageAsync(currentMediaToken, currentAppGuid, currentAppHasAutomaticUpdates);

            executeJavascriptMediaCallback();
        } else {
            Toaster.displayToast("Failed to save video");
            Logger.logDebug("did not successfully take a video");
            deleteCurrentMedia();
        }
    }

    /**
     * Uses currentMediaToken to locate the entry created for the capture; below Android 10 nothing
     * is deleted.
     */
    private void deleteCurrentMedia() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Delete the media if it's android 10+ and the user did not take it
            String filePath = photoStorage.getFilePathOrUriForToken(this.getApplicationContext(), currentMediaToken);
            photoStorage.deleteExternalImage(this, filePath);
        }
    }

    /**
     * The scanner broadcast is sent only below Android 10.
     */
    private void exposeMediaToGallery(String path) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Ask the media scanner to show the new media in the user's gallery.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.parse(path));
            this.sendOrderedBroadcast(intent, null);
        }
    }

    /**
     * A chosen photo has no pre-created token, so a new random UUID is mapped to its path before
     * upload and callback.
     */
    private void handleChoosePhotoResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Logger.logDebug("Image log: handleChoosePhotoResult");
            String filePath = PhotoStorage.getFilePath(data);

            PhotoStorage.savePhotoToInternalStorage(filePath, currentAppGuid, photoWidth);

            // The token is stored in currentMediaToken so returnPhoto and the media callback see
            // the chosen item.
            String token = UUID.randomUUID().toString();
            photoStorage.setFilePathForToken(this.getApplicationContext(), token, filePath);
            currentMediaToken = token;

            getPhotoAndPassToStorageAsync(token, currentAppGuid, currentAppHasAutomaticUpdates);

            executeJavascriptMediaCallback();

        } else {
            Logger.logDebug("did not successfully choose a photo");
        }
    }

    private void handleChooseVideoResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String filePath = PhotoStorage.getFilePath(data);

            // Duration is measured from the picked URI, and size from the resolved file path on
            // disk.
            long duration = Util.getVideoDuration(data.getData()) / 1000; // seconds
            boolean limitExceeded = duration > VIDEO_MAX_DURATION_LIMIT;
            long size = new File(filePath).length();
            MixPanel.getInstance().trackVideoTaken(true, duration, size, limitExceeded);
            executeJavascript(EventLogHelper.getVideoTakenJS(true, duration, size, limitExceeded));

            // Too-long chosen videos are tracked, then rejected with a dialog. They are not saved,
            // no token is created and the media callback is not run.
            if (limitExceeded) {
                String title = getString(R.string.video_too_long_dialog_title);
                String subtitle = getString(R.string.video_too_long_dialog_subtitle, VIDEO_MAX_DURATION_LIMIT);
                String buttonText = getString(R.string.dismiss);
                displayErrorDialog(title, subtitle, buttonText);
                return;
            }

            VideoStorage.saveVideoToInternalStorage(filePath, currentAppGuid);

            String token = UUID.randomUUID().toString();
            photoStorage.setFilePathForToken(this.getApplicationContext(), token, filePath);
            currentMediaToken = token;

            getPhotoAndPassToStorageAsync(token, currentAppGuid, currentAppHasAutomaticUpdates);

            executeJavascriptMediaCallback();

        } else {
            Logger.logDebug("did not successfully choose a video");
        }
    }

    /**
     * Runs on the shared pool. The file is looked up through the token and handed to
     * FireBaseStorageHelper together with the app guid and auto-update flag captured at call time.
     */
    private void getPhotoAndPassToStorageAsync(final String token, final String appGuid, final boolean hasAutoUpdates) {
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                File file = photoStorage.getPhotoFile(MainActivity.this, token, appGuid);

                FireBaseStorageHelper.getInstance().processFile(file, token, appGuid, hasAutoUpdates);
            }
        });
    }

    /**
     * Requires an OK result that carries a data URI; anything else shows a toast and leaves the
     * file callback unrun.
     */
    private void handleChooseFileResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri fileUri = data.getData();

            File file = FileStorage.saveFileToInternalStorage(fileUri, currentAppGuid);

            // A fresh token is mapped to the original content URI, which getBase64Photo can later
            // read back.
            currentMediaToken = UUID.randomUUID().toString();
            FileStorage.getInstance().setUriForToken(this, currentMediaToken, fileUri);

            String fileName = file.getName();

            passFileToStorageAsync(file, currentMediaToken, currentAppGuid, currentAppHasAutomaticUpdates);

            executeJavascriptFileCallback(currentMediaToken, fileName);
        } else {
            Logger.logDebug("did not successfully choose a file");
            Toaster.displayToast("Error while choosing file");
        }
    }

    private void passFileToStorageAsync(final File file, final String token, final String appGuid, final boolean hasAutoUpdates) {
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                // Waits for the internal copy started by saveFileToInternalStorage to finish
                // before uploading it.
                FileStorage.waitForSavingToFinish();

                FireBaseStorageHelper.getInstance().processFile(file, token, appGuid, hasAutoUpdates);
            }
        });
    }

    private void executeJavascriptMediaCallback() {
        if (currentJavascriptMediaCallback != null) {
            // The token is wrapped in single quotes: callback "f({0})" with token T becomes
            // "f('T')".
            String javascript = currentJavascriptMediaCallback.replace("{0}", "'" + currentMediaToken + "'");
            Logger.logDebug("evaluating following javascript as photo callback: " + javascript);
            executeJavascript(javascript);
        } else {
            Logger.logDebug("no javascript callback for current photo");
        }
    }

    private void executeJavascriptLocationCallback(String locationJSON) {
        if (currentJavascriptLocationCallback != null) {
            String javascript = currentJavascriptLocationCallback.replace("{0}", "'" + locationJSON + "'");
            Logger.logDebug("evaluating following javascript as location callback: " + javascript);
            executeJavascript(javascript);
        } else {
            Logger.logDebug("no javascript callback for location");
            // An update arriving with no callback means the page no longer listens, so updates are
            // stopped here.
            LocationManager.getInstance().stopLocationUpdates();
        }
    }

    /**
     * Failures reuse the location callback with JSON such as {"error":"Device location is off"} in
     * place of a location.
     */
    private void executeJavascriptLocationFailureCallback(String errorMessage) {
        JsonObject json = new JsonObject();
        json.addProperty("error", errorMessage);
        executeJavascriptLocationCallback(json.toString());
    }

    private void executeJavascriptFileCallback(String token, String fileName) {
        if (currentJavascriptFileCallback != null) {
            // Unlike the media callback, the token is inserted unquoted, so the template must
            // supply its own quotes; the file name is escaped for a JavaScript string.
            String javascript = currentJavascriptFileCallback.replace("{0}", token)
                    .replace("{1}", StringEscapeUtils.escapeEcmaScript(fileName));
            Logger.logDebug("evaluating following javascript as file callback: " + javascript);
            executeJavascript(javascript);
        } else {
            Logger.logDebug("no javascript callback for current file");
        }
    }

    private void executeJavascriptSpeechCallback(String result, boolean isPartialResult) {
        if (currentJavascriptSpeechCallback != null) {
            // Partial results set {1} to "true" and final results set it to an empty string, so
            // "s('{0}','{1}')" lets the page tell them apart.
            String javascript = currentJavascriptSpeechCallback.replace("{0}", StringEscapeUtils.escapeEcmaScript(result)).
                    replace("{1}", isPartialResult ? "true" : "");
            Logger.logDebug("evaluating following javascript as speech callback: " + javascript);
            executeJavascript(javascript);
        } else {
            Logger.logDebug("No javascript callback for current speech");
        }
    }

    /**
     * Every script path in this class ends in the three-argument form, which waits for
     * onJavaScriptLoaded.
     */
    @Override
    protected void executeJavascript(final String js, final ValueCallback<String> cb) {
        executeJavascript(js, cb, 0);
    }

    private void executeJavascript(final String js, final ValueCallback<String> cb, final int retriesCounter) {
        if (isJavaScriptLoaded) {
            super.executeJavascript(js, cb);
        } else {
            // Retries every 100 ms, up to 50 times (about five seconds), then gives up with a
            // toast and drops the script.
            if (retriesCounter < 50) {
                Logger.logDebug("executeJavascript: JavaScript is not ready yet. Will try again later");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executeJavascript(js, cb, retriesCounter + 1);
                    }
                }, 100);
            } else {
                Logger.logDebug("failed to execute JS: " + js);
                Toaster.displayToast("An error has occurred");
            }
        }
    }

    @Override
    protected void executeJavascript(String js) {
        executeJavascript(js, null);
    }

    /**
     * Execute javascript string.
     *
     * @param js        javascript to evaluate
     * @param isInitial if true, the script is run right away without waiting for the page's javascript to be loaded;
     *                  otherwise it waits like {@link #executeJavascript(String)}.
     */
    private void executeJavascript(String js, boolean isInitial) {
        if (!isInitial) {
            executeJavascript(js);
        } else {
            super.executeJavascript(js, null);
        }
    }

    /**
     * One query per RollOutName. Each answer is parsed with Boolean.parseBoolean, so anything
     * other than "true" in any letter case stores false.
     */
    public void getRollOuts() {
        for (final RollOuts.RollOutName rollOut : RollOuts.RollOutName.values()) {
            executeJavascript("window.AppModel.inRollout('" + rollOut.name() + "')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Logger.logDebug("Got rollout: " + rollOut + " val: " + value);
                    mRollOuts.setRollOut(rollOut, Boolean.parseBoolean(value));
                }
            });
        }
    }

    /**
     * The resource's default text doubles as the lookup key: with {"Cancel":"Cancelar"} the cancel
     * label becomes "Cancelar", and a missing key returns "Cancel".
     */
    public String getLocalizeStringOrDefault(int id) {
        final String defaultStringValue = getString(id);
        return localizationStrings != null ? localizationStrings.optString(defaultStringValue, defaultStringValue) : defaultStringValue;
    }

    /**
     * PDF URLs open in PdfViewerActivity with the cache context name and auth cookie. "intent:"
     * URLs become Android intents. Everything else opens in ExternalContentActivity with the
     * current theme.
     */
    private void resolveAndStartExternalUrl(String externalUrl) {
        if (Util.isPdfUrl(externalUrl)) {
            Intent pdfIntent = new Intent(MainActivity.this, PdfViewerActivity.class);
            pdfIntent.putExtra("pdf_url", externalUrl);
            pdfIntent.putExtra("appLongName", currentCacheContextLongName);
            pdfIntent.putExtra("extra_auth_cookie", authCookie);
            startActivity(pdfIntent);
        } else if (externalUrl.startsWith(URL_INTENT_INDICATOR)) {
            Intent intent = getBrowsingIntent(externalUrl);
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No on can handle this url
                    Toaster.displayToast("No installed app can open " + intent.getPackage());
                }
            } else {
                Toaster.displayToast("An error has occurred");
            }
        } else {
            // Util.isThemeDark sees appTheme as last fetched; before the first answer from the
            // page it is null.
            Intent externalUrlIntent = new Intent(MainActivity.this, ExternalContentActivity.class);
            externalUrlIntent.putExtra(ExternalContentActivity.URL_EXTRA_KEY, externalUrl);
            externalUrlIntent.putExtra(ExternalContentActivity.DARK_THEME_KEY, Util.isThemeDark(appTheme));
            startActivity(externalUrlIntent);
        }
    }

    /**
     * Returns intent to start another activity for the url.
     *
     * @param uri - url to get an intent for
     * @return intent to start another activity for url. null if not possible
     */
    private Intent getBrowsingIntent(String uri) {
        Intent intent = null;
        try {
            // A URISyntaxException leaves intent null, which the check below turns into a null
            // return.
            intent = Intent.parseUri(uri, Intent.URI_ANDROID_APP_SCHEME);
            Util.sanitizeIntent(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (intent == null) {
            Logger.logDebug("failed to parse url: " + uri);
            return null;
        }

        // Only allow activities that can be launched from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);

        // Do not allow use of the intent to start new activities, because anyone using the custom scheme could send
        // us intent-uris that start internal activities of our app (similar to "deep link redirects" on websites).
        intent.setComponent(null);

        Intent selector = intent.getSelector();
        if (selector != null) {
            selector.addCategory(Intent.CATEGORY_BROWSABLE);
            selector.setComponent(null);
        }

        // Tags the intent with this package as the calling application, which browsers can use to
        // reuse one window per caller.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
        return intent;
    }

    /**
     * Views the parsed URI directly, without the browsable-category and component handling of
     * getBrowsingIntent.
     */
    private void startIntentUri(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
    }

    /**
     * Base of every start URL and the prefix used by isTrustedUrl; isTrustedUrl adds the trailing
     * slash.
     */
    public static String getAppSheetHost() {
        return "https://www.appsheet.com";
    }

    /**
     * Back is handed to the page's back.js at once, not waiting for onJavaScriptLoaded; the page
     * may answer through the bridge's goBack.
     */
    @Override
    public void onBackPressed() {
        executeJavascript(backButtonJavascript, true);
    }

    private void goBack(final boolean useBrowserBack) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Web history is used only when the page asks for it and history exists. Otherwise
                // the user confirms, and the task is moved to the background rather than finished.
                if (useBrowserBack && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    displayErrorDialog(getString(R.string.close_dialog_title),
                            getString(R.string.close_dialog_subtitle),
                            getString(R.string.close_dialog_ok_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    moveTaskToBack(true);
                                }
                            },
                            null);
                }
            }
        });
    }

    /**
     * Stores the callback before any dialog or permission prompt, so every later result path finds
     * it.
     */
    public void getPhotoFromUser(String callback) {
        currentJavascriptMediaCallback = callback;

        if (galleryEnabledForPhotoPicker) {
            openPhotoSourcePicker();
        } else {
            requestCameraPermissions(false);
        }
    }

    private void requestCameraPermissions(final boolean video) {
        List<String> permissions = new ArrayList<>();
        // Below Android 10 the camera flow also needs storage read and write; from 10 on only
        // CAMERA is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        permissions.add(Manifest.permission.CAMERA);
        explicitlyRequestPermission(permissions, PERMISSION_REQUEST_FOR_CAMERA,
                (grantedResults, status) -> {
                    if (status.isSuccess()) {
                        photoStorage.onStoragePermissionGranted();
                        if (video) {
                            getVideoFromCamera();
                        } else {
                            getPhotoFromCamera();
                        }
                    } else {
                        displayErrorDialog(getResources().getString(R.string.permission_not_granted_dialog_title),
                                Util.getStringWithAppName(R.string.permission_not_granted_camera_and_storage_dialog_subtitle),
                                getResources().getString(R.string.permission_not_granted_ok_text));
                    }
                });
    }

    /**
     * Reading media always needs READ_EXTERNAL_STORAGE; from Android 10 on ACCESS_MEDIA_LOCATION
     * is added as well.
     */
    private void requestGalleryPermissions(final boolean video) {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
        }
        explicitlyRequestPermission(permissions, PERMISSION_REQUEST_FOR_GALLERY,
                (grantedResults, status) -> {
                    if (status.isSuccess()) {
                        photoStorage.onStoragePermissionGranted();
                        if (video) {
                            getVideoFromGallery();
                        } else {
                            getPhotoFromGallery();
                        }
                    } else {
                        displayErrorDialog(getResources().getString(R.string.permission_not_granted_dialog_title),
                                Util.getStringWithAppName(R.string.permission_not_granted_storage_dialog_subtitle),
                                getResources().getString(R.string.permission_not_granted_ok_text));
                    }
                });
    }

    /**
     * getTakePhotoIntent sets currentMediaToken even if no camera app exists and the toast path is
     * taken.
     */
    private void getPhotoFromCamera() {
        Intent takePhotoIntent = getTakePhotoIntent();

        try {
            startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toaster.displayToast("Device can't take photos");
        }
    }

    /**
     * The fallback reuses the same request code, so either picker's result reaches
     * handleChoosePhotoResult.
     */
    private void getPhotoFromGallery() {
        Intent choosePhotoIntent = getChoosePhotoIntent();

        try {
            startActivityForResult(choosePhotoIntent, CHOOSE_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // Try the other option - no need to retry permission, we already have it.
            getPhotoFromGalleryWithFilePicker();
        }
    }

    /**
     * GET_CONTENT with an image type offers any content provider able to return an image.
     */
    private void getPhotoFromGalleryWithFilePicker() {
        Intent intent = new Intent();
        // Show only images, no videos or anything else
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(intent, CHOOSE_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toaster.displayToast("Device can't select photos from gallery");
        }
    }

    /**
     * Video counterpart of getPhotoFromUser, gated by the same gallery flag.
     */
    public void getVideoFromUser(String callback) {
        currentJavascriptMediaCallback = callback;

        if (galleryEnabledForPhotoPicker) {
            openVideoSourcePicker();
        } else {
            requestCameraPermissions(true);
        }
    }

    /**
     * Same layout as the photo picker: item 0 records, 1 picks existing, and cancel does nothing.
     */
    private void openVideoSourcePicker() {
        AlertDialog.Builder builder = getAlertDialogBuilder(this);
        builder.setTitle(getLocalizeStringOrDefault(R.string.select_video_source_title));
        CharSequence items[] = new CharSequence[]{getLocalizeStringOrDefault(R.string.take_video_source), getLocalizeStringOrDefault(R.string.choose_existing_source), getLocalizeStringOrDefault(R.string.cancel)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0: // take video
                    requestCameraPermissions(true);
                    break;
                case 1: // choose existing
                    requestGalleryPermissions(true);
                    break;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void getVideoFromCamera() {
        Intent takeVideoIntent = getTakeVideoIntent();

        try {
            startActivityForResult(takeVideoIntent, TAKE_VIDEO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toaster.displayToast("Device can't take videos");
        }
    }

    /**
     * Falls back to a GET_CONTENT video picker under the same request code.
     */
    private void getVideoFromGallery() {
        Intent chooseVideoIntent = getChooseVideoIntent();

        try {
            startActivityForResult(chooseVideoIntent, CHOOSE_VIDEO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // Try the other option - no need to retry permission, we already have it.
            getVideoFromGalleryWithFilePicker();
        }
    }

    private void getVideoFromGalleryWithFilePicker() {
        Intent intent = new Intent();
        // Show only videos, no images or anything else
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(intent, CHOOSE_VIDEO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toaster.displayToast("Device can't select videos from gallery");
        }
    }

    /**
     * Any openable file type; the result goes to handleChooseFileResult through CHOOSE_FILE_CODE.
     */
    private void chooseFile(String callback) {
        currentJavascriptFileCallback = callback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(intent, CHOOSE_FILE_CODE);
        } catch (ActivityNotFoundException e) {
            Toaster.displayToast("Device is missing a file picker");
        }
    }

    /**
     * The callback is stored first. The permission request and recognizer start are posted to the
     * UI thread because this is reached from a bridge thread.
     */
    private void startSpeechRecognition(final String callback) {
        currentJavascriptSpeechCallback = callback;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                explicitlyRequestPermission(Collections.singletonList(Manifest.permission.RECORD_AUDIO),
                        PERMISSION_REQUEST_SPEECH_RECOGNITION, new PermissionResultCallback() {
                            @Override
                            public void onPermissionResult(int[] grantedResults, Status status) {
                                if (status == Status.Success) {
                                    // Partial, final and failed results all go through
                                    // executeJavascriptSpeechCallback; a failure sends an empty
                                    // final result.
                                    SpeechRecognitionManager.getInstance().startSpeechRecognition(new SpeechRecognitionManager.SpeechRecognitionListener() {
                                        @Override
                                        public void onSpeechResult(String result) {
                                            executeJavascriptSpeechCallback(result, false);
                                        }

                                        @Override
                                        public void onPartialResult(String result) {
                                            executeJavascriptSpeechCallback(result, true);
                                        }

                                        @Override
                                        public void onSpeechFailure() {
                                            executeJavascriptSpeechCallback("", false);
                                        }
                                    });
                                } else {
                                    // A refused permission still sends an empty final result so
                                    // the page is not left waiting.
                                    Toaster.displayToast("Microphone permission is needed");
                                    executeJavascriptSpeechCallback("", false);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Only stops listening; onPause is where the recognizer is destroyed.
     */
    private void stopSpeechRecognition() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpeechRecognitionManager.getInstance().stopSpeechRecognition();
            }
        });
    }

    /**
     * should clear history after load?
     *
     * @return true if need to clear history.
     */
    public boolean getAndResetShouldClearHistoryAfterLoad() {
        // The first call after a URL-extra load returns true; every later call returns false until
        // handleIntent sets the flag again.
        boolean needToClearHistory = clearHistoryAfterLoad;
        clearHistoryAfterLoad = false;
        return needToClearHistory;
    }

    private void openDiagnosticsActivity() {
        startActivity(new Intent(this, DiagnosticsActivity.class));
    }

    /**
     * Runs on a worker thread from subscribeToApps. Invalid JSON ends silently with no
     * subscription changes.
     */
    private synchronized void handleRequestToSubscribeToApps(String galleryNameOrApp, final String appGuidsJSON) {
        JSONArray appGuids;
        try {
            appGuids = new JSONArray(appGuidsJSON);
        } catch (JSONException e) {
            return;
        }

        // Entries that are not strings are skipped, and Util.unique removes repeats: ["a","b","a"]
        // becomes ["a","b"].
        List<String> itemsToSubscribeFor = new ArrayList<>();
        for (int i = 0; i < appGuids.length(); i++) {
            try {
                itemsToSubscribeFor.add(appGuids.getString(i));
            } catch (JSONException e) {
                // skip entries that are not strings
            }
        }
        // remove duplicates
        itemsToSubscribeFor = Arrays.asList(Util.unique(itemsToSubscribeFor.toArray(new String[0])));

        Logger.logDebug("subscribing for notifications - gallery: " + galleryNameOrApp + " items: " + Util.stringifyCollection(itemsToSubscribeFor));

        // store the new subscriptions and get the topics to subscribe to and to unsubscribe from
        NotificationSubscriptionPersistenceLayer.SubscriptionDelta delta = subscriptionStore.updateSubscriptionsInDatabase(galleryNameOrApp,
                itemsToSubscribeFor);

        // The store returns only the change against saved subscriptions, so topics are subscribed
        // and unsubscribed just for guids that were added or removed.
        FirebaseTopicSubscriber.getInstance().subscribeToTopics(this, FirebaseTopicGenerator.convertAppGuidsToTopics(delta.getToSubscribeTo()));
        FirebaseTopicSubscriber.getInstance().unsubscribeFromTopics(this, FirebaseTopicGenerator.convertAppGuidsToTopics(delta.getToUnsubscribeFrom()));

        // Tracking happens only when at least one new subscription was added; removals alone are
        // not reported.
        int subscriptionsCount = delta.getToSubscribeTo().size();

        if (subscriptionsCount > 0) {
            MixPanel.getInstance().trackAppSubscriptions(subscriptionsCount);
            executeJavascript(EventLogHelper.getAppSubscriptionJS(subscriptionsCount));
        }

    }


}
