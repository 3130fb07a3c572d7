package valmeMex.valmeMex.data;

import android.location.Location;

import com.google.gson.Gson;

/**
 * A location as the page receives it: JSON with the fix's coordinates, accuracy in metres and time in
 * milliseconds since the epoch.
 */
public class LocationModel {
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final double altitude;
    private final float speed;
    private final float bearing;
    private final long time;

    public LocationModel(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        altitude = location.getAltitude();
        speed = location.getSpeed();
        bearing = location.getBearing();
        time = location.getTime();
    }

    public String toJSON() {
        return new Gson().toJson(this);
    }
}
