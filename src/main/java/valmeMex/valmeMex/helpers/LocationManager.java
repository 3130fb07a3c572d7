package valmeMex.valmeMex.helpers;

import android.location.Location;

import valmeMex.valmeMex.data.LocationConfigurationParams;

public class LocationManager {

    private static final LocationManager INSTANCE = new LocationManager();

    public static LocationManager getInstance() {
        return INSTANCE;
    }

    public void registerForLocation(OnLocationUpdateListener listener, LocationConfigurationParams params) {
    }

    public void registerForHighAccuracyLocation(OnLocationUpdateListener listener) {
    }

    public void stopLocationUpdates() {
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
