/*
 * Registers a callback for the device's default network and forwards each change to a single
 * replaceable listener: onAvailable reports true and onLost reports false. A change that arrives
 * while no listener is set is dropped, not replayed later.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Tells its listener when the device loses its default network (false) or gets one (true).
 */
public class NetworkStateChangeManager {

    private final ConnectivityManager connectivityManager;

    /**
     * Volatile because the connectivity callbacks may run on a different thread from the one
     * calling setListener.
     */
    private volatile NetworkStateChangeListener listener;

    public NetworkStateChangeManager(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Each call registers another callback, so calling start twice reports every change twice.
     */
    public void start() {
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                notifyListener(true);
            }

            @Override
            public void onLost(Network network) {
                notifyListener(false);
            }
        });
    }

    public void setListener(NetworkStateChangeListener listener) {
        this.listener = listener;
    }

    private void notifyListener(boolean isConnected) {
        if (listener != null) {
            listener.onChange(isConnected);
        }
    }

    public interface NetworkStateChangeListener {
        void onChange(boolean isConnected);
    }
}
