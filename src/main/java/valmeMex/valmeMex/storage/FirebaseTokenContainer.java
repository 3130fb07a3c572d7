/*
 * Lazily creates one shared holder, which asks Firebase Messaging for the current token when it is
 * created. That answer, and any later renewal passed to onTokenReceived, replaces the stored token
 * and goes to the listener. A listener set after a token is known receives it at once, so it sees
 * the token whichever comes first.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Holds this install's messaging token, as Firebase Messaging gives it and then renews it, and tells the listener about it.
 */
public class FirebaseTokenContainer {

    private static FirebaseTokenContainer instance;

    private String token;

    private OnTokenRefreshListener listener;

    public static synchronized FirebaseTokenContainer getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseTokenContainer();
            // Only success is handled, so if this fetch fails the token stays null until a renewal
            // arrives.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(instance::onTokenReceived);
        }
        return instance;
    }

    public synchronized String getToken() {
        return token;
    }

    public synchronized void setOnTokenRefreshListener(OnTokenRefreshListener listener) {
        this.listener = listener;
        if (token != null) {
            listener.onTokenChange(token);
        }
    }

    public synchronized void onTokenReceived(String token) {
        this.token = token;
        if (listener != null) {
            listener.onTokenChange(token);
        }
    }

    public interface OnTokenRefreshListener {
        void onTokenChange(String token);
    }
}
