/*
 * Sends analytics events through one shared Mixpanel client, which getInstance creates lazily.
 * Each tracking method starts from getBasicProperties, which holds the app name, app guid and
 * optional user id set through the setters. It then adds event-specific keys that begin with "z"
 * and hands the map to trackMap. The setters should run before tracking, because every event reads
 * their current values. Some events are thinned by random sampling or by a call counter, and flush
 * pushes queued events out.
 */
package valmeMex.valmeMex.helpers;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import valmeMex.valmeMex.AppSheetApplication;

public class MixPanel {

    /**
     * With the value 1000, a sampled event is kept about once per thousand calls. The factor is
     * sent with the event in SAMPLE_FACTOR_PROPERTY, so counts can be multiplied back.
     */
    private static int DEFAULT_SAMPLE_FACTOR = 1000;

    /* constants */
    private static final String APPSHEET_TOKEN = "YOUR_MIXPANEL_TOKEN";
    private static final String TEST_TOKEN = "YOUR_MIXPANEL_TEST_TOKEN";

    private static final String EXCEPTION_STACK_TRACE_PROPERTY = "zStackTrace";
    private static final String EXCEPTION_MESSAGE_PROPERTY = "zMessage";
    private static final String EXCEPTION_EVENT_NAME = "Exception";
    private static final String LOW_MEMORY_EVENT_NAME = "Low Memory";
    private static final String LOW_MEMORY_EVENT_COUNTER_PROPERTY = "zEvent Counter";
    private static final String LOW_MEMORY_ACTIVITY_NAME_PROPERTY = "zActivity Name";
    private static final String WEBVIEW_CRASH_EVENT_NAME = "Webview Crash";
    private static final String APP_NAME_PROPERTY = "zApp Name";
    private static final String APP_GUID_PROPERTY = "zApp Guid";
    private static final String DID_CRASH_PROPERTY = "zDidCrash";
    private static final String USER_ID_PROPERTY = "zUserId";
    /**
     * Every property key this class builds starts with this prefix, and trackEvent adds it to
     * caller keys that lack it.
     */
    private static final String PROPERTY_PREFIX = "z";
    private static final String SUBSCRIBE_TO_TOPICS_EVENT_NAME = "Subscribed to Topics";
    private static final String RECEIVE_NOTIFICATION_EVENT_NAME = "Received Notification";
    private static final String SHORTCUT_APP_START_EVENT_NAME = "InstallLaunching";
    private static final String TOPIC_SUBSCRIPTION_COUNT_PROPERTY = "zSubscription Count";
    private static final String SAMPLE_FACTOR_PROPERTY = "zsample factor";

    /* Video properties and constants */
    private static final String VIDEO_FILE_SIZE_PROPERTY = "zFile size [MB]";
    private static final String VIDEO_DURATION_PROPERTY = "zVideo duration [sec]";
    private static final String VIDEO_FROM_GALLERY_PROPERTY = "zVideo selected from gallery";
    private static final String VIDEO_TAKEN_EVENT_NAME = "Video Taken";
    private static final String VIDEO_OVER_DURATION_LIMIT_PROPERTY = "zVideo over duration limit";

    /* Barcode properties*/
    private static final String BARCODE_SCAN_EVENT_NAME = "Barcode Scan";
    private static final String BARCODE_SCAN_MODE_PROPERTY = "zBarcode scan mode";
    private static final String BARCODE_SCAN_MODE_CLICK_COUNTER_PROPERTY = "zBarcode scan mode - click counter";
    private static final String BARCODE_SCAN_MODE_CHANGED_MODE_BEFORE_PROPERTY = "zBarcode scan mode - has changed mode before";
    private static final String BARCODE_SCAN_SCANNER_TYPE_PROPERTY = "zBarcode scanner type";
    private static final String BARCODE_SCAN_TORCH_PROPERTY = "zBarcode scanner torch on";
    private static final String BARCODE_SCAN_CAMERA_DIRECTION_PROPERTY = "zBarcode scanner camera direction";
    private static final String BARCODE_SCAN_SYMBOLOGY_PROPERTY = "zBarcode symbology";
    private static final String BARCODE_SCAN_SUCCESS_PROPERTY = "zBarcode scan success";
    private static final String BARCODE_SCAN_TIME_TO_SCAN_PROPERTY = "zBarcode scanner time to scan [sec]";

    /**
     * The field is volatile so the double-checked read in getInstance sees either null or a fully
     * constructed instance, never a half-built one.
     */
    private static volatile MixPanel INSTANCE;
    private final static Object singletonLocker = new Object();

    /* members */
    private String mAppName = "";
    private String mAppGuid = "";
    private String mUserId = null;
    private MixpanelAPI mMixpanelAPI;
    private int mLowMemoryEventCounter = 0;

    private Random rnd;

    /**
     * This is reached only through getInstance and needs the application context to be available
     * already.
     */
    private MixPanel() {
        mMixpanelAPI = MixpanelAPI.getInstance(AppSheetApplication.getContext(), APPSHEET_TOKEN);
        rnd = new Random();
    }

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from creating two clients.
     */
    public static MixPanel getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker) {
                if (INSTANCE == null) {
                    INSTANCE = new MixPanel();
                }
            }
        }

        return INSTANCE;
    }

    /*
     * General purpose event tracking
     * */
    public void trackEvent(String eventName, @Nullable Map<String, Object> properties) {
        // The map is fresh for each call, so caller keys never leak into later events.
        Map<String, Object> mixPanelProperties = getBasicProperties();

        if(properties != null) {
            for (String prop : properties.keySet()) {

                Object value = properties.get(prop);
                // Keys without the prefix get it, so "Color" becomes "zColor". If the prefixed
                // form is already a basic property, as with "App Name" and "zApp Name", the key
                // stays unprefixed so it cannot overwrite that property. A caller key that already
                // starts with "z", such as "zApp Name", is put as is and replaces the basic value.
                if (!prop.startsWith(PROPERTY_PREFIX) && !mixPanelProperties.containsKey(PROPERTY_PREFIX + prop)) {
                    prop = PROPERTY_PREFIX + prop;
                }
                mixPanelProperties.put(prop, value);
            }
        }

        mMixpanelAPI.trackMap(eventName, mixPanelProperties);
    }

    /*
     * Exception tracking
     * */
    public void trackException(Throwable e) {
        Map<String, Object> mixPanelProperties = getBasicProperties();
        // Only exceptions whose message contains "timeout" are sampled. They are sent with chance
        // 1/1000 and tagged with the factor, while all others are always sent.
        if (shouldSampleException(e)) {
            if (!sample(DEFAULT_SAMPLE_FACTOR)) {
                return;
            }
            mixPanelProperties.put(SAMPLE_FACTOR_PROPERTY, DEFAULT_SAMPLE_FACTOR);
        }

        mixPanelProperties.put(EXCEPTION_MESSAGE_PROPERTY, e.getMessage());
        // The stack trace goes in as the StackTraceElement array returned by getStackTrace, not as
        // a formatted string.
        mixPanelProperties.put(EXCEPTION_STACK_TRACE_PROPERTY, e.getStackTrace());
        mMixpanelAPI.trackMap(EXCEPTION_EVENT_NAME, mixPanelProperties);
    }

    /*
     * Low memory tracking
     * */
    public void trackLowMemory(String activityName) {
        int INTERVAL = 50;
        // The counter is compared before it is incremented, so events go out on calls 1, 51, 101
        // and so on. The reported counter is the incremented value, so those events show 1, 51,
        // 101.
        if (mLowMemoryEventCounter++ % INTERVAL != 0) {
            return;
        }
        Map<String, Object> properties = getBasicProperties();
        properties.put(LOW_MEMORY_EVENT_COUNTER_PROPERTY, mLowMemoryEventCounter);
        properties.put(LOW_MEMORY_ACTIVITY_NAME_PROPERTY, activityName);
        mMixpanelAPI.trackMap(LOW_MEMORY_EVENT_NAME, properties);
    }

    /*
     * Webview Crash tracking
     * */
    public void trackWebViewCrash(Boolean didCrash) {
        Map<String, Object> mixPanelProperties = getBasicProperties();

        // A null flag leaves zDidCrash out entirely instead of sending a null value.
        if (didCrash != null) {
            mixPanelProperties.put(DID_CRASH_PROPERTY, didCrash);
        }

        mMixpanelAPI.trackMap(WEBVIEW_CRASH_EVENT_NAME, mixPanelProperties);
    }

    /*
     * App Subscribing to topics
     * */
    public void trackAppSubscriptions(int subscriptionCount) {
        Map<String, Object> mixPanelProperties = getBasicProperties();
        mixPanelProperties.put(TOPIC_SUBSCRIPTION_COUNT_PROPERTY, subscriptionCount);
        mMixpanelAPI.trackMap(SUBSCRIBE_TO_TOPICS_EVENT_NAME, mixPanelProperties);
    }

    /*
     * Receiving push notification
     * */
    public void trackNotificationReceive() {
        Map<String, Object> mixPanelProperties = getBasicProperties();
        mMixpanelAPI.trackMap(RECEIVE_NOTIFICATION_EVENT_NAME, mixPanelProperties);
    }

    /*
     * Receiving app start from shortcut installing
     * */
    public void trackShortcutAppStart(String appId) {
        // This event is sampled at 1/1000. It is built on a plain map instead of
        // getBasicProperties, so it carries no app name, guid or user id, only the factor and
        // "zAppId".
        if (!sample(DEFAULT_SAMPLE_FACTOR)) {
            return;
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put(SAMPLE_FACTOR_PROPERTY, DEFAULT_SAMPLE_FACTOR);
        properties.put(PROPERTY_PREFIX + "AppId", appId);
        mMixpanelAPI.trackMap(SHORTCUT_APP_START_EVENT_NAME, properties);
    }

    /*
     * Barcode scan tracking
     * */
    public void trackBarcodeScan(boolean isMlKit, String scanMode, int numClicksInScanner, boolean changedScanModes, boolean didSuccess, float timeToScan) {

        Map<String, Object> mixPanelProperties = getBasicProperties();
        // Both overloads send the same event name. This one records whether scan modes were
        // changed, and the other records torch, camera direction and symbology instead.
        mixPanelProperties.put(BARCODE_SCAN_SCANNER_TYPE_PROPERTY, isMlKit ? "MLKit scanner" : "Scandit");
        mixPanelProperties.put(BARCODE_SCAN_MODE_PROPERTY, scanMode);
        mixPanelProperties.put(BARCODE_SCAN_MODE_CLICK_COUNTER_PROPERTY, numClicksInScanner);
        mixPanelProperties.put(BARCODE_SCAN_MODE_CHANGED_MODE_BEFORE_PROPERTY, changedScanModes);
        mixPanelProperties.put(BARCODE_SCAN_SUCCESS_PROPERTY, didSuccess);
        mixPanelProperties.put(BARCODE_SCAN_TIME_TO_SCAN_PROPERTY, timeToScan);

        mMixpanelAPI.trackMap(BARCODE_SCAN_EVENT_NAME, mixPanelProperties);
    }

    /*
     * Barcode scan tracking
     * */
    public void trackBarcodeScan(boolean isMlKit, String scanMode, int numClicksInScanner, boolean turnedOnTorch, String cameraDirection, String symbology, boolean didSuccess, float timeToScan) {

        Map<String, Object> mixPanelProperties = getBasicProperties();
        mixPanelProperties.put(BARCODE_SCAN_SCANNER_TYPE_PROPERTY, isMlKit ? "MLKit scanner" : "Scandit");
        mixPanelProperties.put(BARCODE_SCAN_MODE_PROPERTY, scanMode);
        mixPanelProperties.put(BARCODE_SCAN_MODE_CLICK_COUNTER_PROPERTY, numClicksInScanner);
        mixPanelProperties.put(BARCODE_SCAN_TORCH_PROPERTY, turnedOnTorch);
        mixPanelProperties.put(BARCODE_SCAN_CAMERA_DIRECTION_PROPERTY, cameraDirection);
        mixPanelProperties.put(BARCODE_SCAN_SYMBOLOGY_PROPERTY, symbology);
        mixPanelProperties.put(BARCODE_SCAN_SUCCESS_PROPERTY, didSuccess);
        mixPanelProperties.put(BARCODE_SCAN_TIME_TO_SCAN_PROPERTY, timeToScan);

        mMixpanelAPI.trackMap(BARCODE_SCAN_EVENT_NAME, mixPanelProperties);
    }

    /*
     * Video Taken tracking
     * */
    public void trackVideoTaken(boolean fromGallery, long videoDuration, long videoSize, boolean isOverDurationLimit) {

        Map<String, Object> mixPanelProperties = getBasicProperties();
        mixPanelProperties.put(VIDEO_FROM_GALLERY_PROPERTY, fromGallery);
        mixPanelProperties.put(VIDEO_DURATION_PROPERTY, videoDuration);
        // A size of zero leaves the size property out. Otherwise bytes are divided by 1,000,000
        // and formatted with at most two fraction digits, so 12345678 becomes "12.35".
        // DecimalFormat uses the default locale, so separators follow the device settings.
        if (videoSize != 0) {
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            String fileSize = df.format((float)videoSize / 1000000);
            mixPanelProperties.put(VIDEO_FILE_SIZE_PROPERTY, fileSize);
        }

        mixPanelProperties.put(VIDEO_OVER_DURATION_LIMIT_PROPERTY, isOverDurationLimit);
        mMixpanelAPI.trackMap(VIDEO_TAKEN_EVENT_NAME, mixPanelProperties);
    }

    /**
     * The name is read at each event, so events tracked before this call carry an empty string.
     */
    public void setAppName(String appName) {
        mAppName = appName;
    }

    public void setAppGuid(String appGuid) {
        mAppGuid = appGuid;
    }

    /**
     * While the user id is null, events omit the user property.
     */
    public void setUserId(String userId) { mUserId = userId; }

    private Map<String, Object> getBasicProperties() {
        Map<String, Object> properties = new HashMap<>();
        properties.put(APP_NAME_PROPERTY, mAppName);
        properties.put(APP_GUID_PROPERTY, mAppGuid);
        if (mUserId != null) { properties.put(USER_ID_PROPERTY, mUserId); }
        return properties;
    }

    private boolean shouldSampleException(Throwable e) {
        // The match on "timeout" is case-sensitive, and a null exception or null message counts as
        // not sampled.
        return e != null && (e.getMessage() != null && e.getMessage().contains("timeout"));
    }

    private boolean sample(int factor) {
        // nextInt returns a uniform value in 0..factor-1, so the result is true with chance
        // 1/factor. The factor must be positive, or nextInt throws.
        int n = rnd.nextInt(factor);
        return n == 0;
    }

    /**
     * Sends events queued by the client now instead of waiting for its own schedule.
     */
    public void flush() {
        mMixpanelAPI.flush();
    }
}
