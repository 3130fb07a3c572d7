/*
 * Process-wide holder of a single listener that is told when an app needs syncing. Setting a
 * listener replaces the previous one, and onSyncRequired passes the app guid on, or drops it when
 * no listener is set.
 */
package valmeMex.valmeMex.storage;

/**
 * Keeps the listener that is told when an app needs to sync.
 */
public class SyncRequiredManager {

    private static final SyncRequiredManager INSTANCE = new SyncRequiredManager();

    private OnSyncRequiredListener listener;

    public static SyncRequiredManager getInstance() {
        return INSTANCE;
    }

    public void setOnSyncRequiredListener(OnSyncRequiredListener listener) {
        this.listener = listener;
    }

    public void onSyncRequired(String appGuid) {
        if (listener != null) {
            listener.onSyncRequired(appGuid);
        }
    }

    public interface OnSyncRequiredListener {
        void onSyncRequired(String appGuid);
    }
}
