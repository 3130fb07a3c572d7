/*
 * Stand-in for Firebase Cloud Messaging's receiving service (com.google.firebase.messaging.FirebaseMessagingService).
 * The real one is started by Google Play services when a message or a new token arrives, which these machines lack;
 * this one is a plain android Service whose two callbacks the app overrides and its caller invokes.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
