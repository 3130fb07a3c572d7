package valmeMex.valmeMex.helpers;

import android.content.Context;

public class NetworkStateChangeManager {

    public NetworkStateChangeManager(Context context) {
    }

    public void start() {
    }

    public void setListener(NetworkStateChangeListener listener) {
    }

    public interface NetworkStateChangeListener {
        void onChange(boolean isConnected);
    }
}
