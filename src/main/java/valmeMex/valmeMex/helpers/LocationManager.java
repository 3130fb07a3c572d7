/*
 * A singleton that starts and stops location updates for one listener at a time through the
 * platform LocationManager. registerForLocation stops earlier updates, checks fine location
 * permission and picks a provider and quality from the priority. If that provider is off, it
 * reports a resolvable error whose PendingIntent opens LocationSettingsActivity; otherwise it
 * registers a platform listener that forwards each fix. Failures reach the listener's
 * onLocationFailure with a LocationError, and updates arrive on the main thread.
 */
package valmeMex.valmeMex.helpers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.activities.LocationSettingsActivity;
import valmeMex.valmeMex.data.LocationConfigurationParams;

/**
 * Location updates from the platform's location service (no Google Play services here). The page sends
 * Google's priority numbers; each maps to a provider and a LocationRequest quality.
 */
public class LocationManager {

    private static final LocationManager INSTANCE = new LocationManager();

    private static final int PRIORITY_HIGH_ACCURACY = 100;
    private static final int PRIORITY_LOW_POWER = 104;
    private static final int PRIORITY_PASSIVE = 105;

    /**
     * Non-null while updates are registered; it holds the single active registration.
     */
    private LocationListener currentListener;

    public static LocationManager getInstance() {
        return INSTANCE;
    }

    public void registerForLocation(OnLocationUpdateListener listener, LocationConfigurationParams params) {
        // Stopping first means a new registration replaces the previous one, and the old listener
        // gets no more updates.
        stopLocationUpdates();
        Context context = AppSheetApplication.getContext();
        // Only fine location counts, so an app granted only coarse location gets NO_PERMISSION.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listener.onLocationFailure(LocationError.NO_PERMISSION, new SecurityException("Location permission not granted"));
            return;
        }

        // These defaults apply to any priority not listed: 102 gives the network provider with
        // balanced quality, and 104 keeps the network provider with low-power quality.
        String provider = android.location.LocationManager.NETWORK_PROVIDER;
        int quality = LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;
        if (params.getPriority() == PRIORITY_HIGH_ACCURACY) {
            provider = android.location.LocationManager.GPS_PROVIDER;
            quality = LocationRequest.QUALITY_HIGH_ACCURACY;
        } else if (params.getPriority() == PRIORITY_LOW_POWER) {
            quality = LocationRequest.QUALITY_LOW_POWER;
        } else if (params.getPriority() == PRIORITY_PASSIVE) {
            provider = android.location.LocationManager.PASSIVE_PROVIDER;
            quality = LocationRequest.QUALITY_LOW_POWER;
        }

        android.location.LocationManager platform = getPlatformManager();
        // A disabled provider fails before registering. The ResolvableApiException wraps a
        // RESOLUTION_REQUIRED status so the caller can start its PendingIntent, and
        // LocationSettingsActivity then answers RESULT_OK only if that provider is on afterwards.
        if (!platform.isProviderEnabled(provider)) {
            Intent settings = new Intent(context, LocationSettingsActivity.class).putExtra(LocationSettingsActivity.EXTRA_PROVIDER, provider);
            // With request code 0 and FLAG_UPDATE_CURRENT, later calls reuse one PendingIntent
            // carrying the newest provider extra.
            PendingIntent resolution = PendingIntent.getActivity(context, 0, settings,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            listener.onLocationFailure(LocationError.LOCATION_SETTINGS,
                    new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Device location is off", resolution)));
            return;
        }

        currentListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationUpdate(location);
            }

            // Abstract below API 30, so they must exist.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                LocationRequest request = new LocationRequest.Builder(params.getInterval())
                        .setMinUpdateIntervalMillis(params.getFastestInterval())
                        .setQuality(quality)
                        .build();
                // Android 12 and later take a LocationRequest carrying the fastest interval and
                // quality, and deliver updates on the main executor.
                platform.requestLocationUpdates(provider, request, context.getMainExecutor(), currentListener);
            } else {
                // Older versions take only the interval, with a minimum distance of 0; the fastest
                // interval and quality are dropped, and updates come on the main looper.
                platform.requestLocationUpdates(provider, params.getInterval(), 0, currentListener, Looper.getMainLooper());
            }
        } catch (RuntimeException e) {
            // Cleared so stopLocationUpdates does not try to remove a listener that was never
            // registered.
            currentListener = null;
            listener.onLocationFailure(LocationError.OTHER, e);
        }
    }

    public void registerForHighAccuracyLocation(OnLocationUpdateListener listener) {
        // A 10 s interval and a 5 s fastest interval, with priority 100 mapping to GPS at high
        // accuracy.
        registerForLocation(listener, new LocationConfigurationParams(10000, 5000, PRIORITY_HIGH_ACCURACY));
    }

    public void stopLocationUpdates() {
        if (currentListener != null) {
            // removeUpdates needs the same listener object that was registered, which is why it is
            // kept in a field.
            getPlatformManager().removeUpdates(currentListener);
            currentListener = null;
        }
    }

    private static android.location.LocationManager getPlatformManager() {
        return (android.location.LocationManager) AppSheetApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public interface OnLocationUpdateListener {
        void onLocationUpdate(Location location);

        void onLocationFailure(LocationError error, Exception e);
    }

    public enum LocationError {
        NO_PERMISSION,
        LOCATION_SETTINGS,
        OTHER
    }
}
