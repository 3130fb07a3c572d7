/*
 * Handles incoming push messages and token renewals. Every message is first reported through
 * trackNotificationReceive. A data message whose "name" is SYNC_REQUIRED then passes its "appGuid"
 * value to the sync manager. A new token is handed to the shared token container, which passes it
 * to its listener.
 */
package valmeMex.valmeMex.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import valmeMex.valmeMex.helpers.MixPanel;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.SyncRequiredManager;

/**
 * Receives Firebase Cloud Messaging's messages and token refreshes.
 */
public class FirebaseMessageService extends FirebaseMessagingService {

    private static final String SYNC_REQUIRED = "SYNC_REQUIRED";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        MixPanel.getInstance().trackNotificationReceive();
        if (SYNC_REQUIRED.equals(message.getData().get("name"))) {
            SyncRequiredManager.getInstance().onSyncRequired(message.getData().get("appGuid"));
        }
    }

    @Override
    public void onNewToken(String token) {
        FirebaseTokenContainer.getInstance(this).onTokenReceived(token);
    }
}
