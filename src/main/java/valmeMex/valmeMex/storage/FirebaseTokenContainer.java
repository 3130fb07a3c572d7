package valmeMex.valmeMex.storage;

import android.content.Context;

public class FirebaseTokenContainer {

    private static FirebaseTokenContainer instance;

    public static synchronized FirebaseTokenContainer getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseTokenContainer();
        }
        return instance;
    }

    public String getToken() {
        return null;
    }

    public void setOnTokenRefreshListener(OnTokenRefreshListener listener) {
    }

    public interface OnTokenRefreshListener {
        void onTokenChange(String token);
    }
}
