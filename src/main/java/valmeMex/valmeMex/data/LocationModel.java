package valmeMex.valmeMex.data;

import android.location.Location;

public class LocationModel {
    public LocationModel(Location location) {
    }

    public String toJSON() {
        return "{}";
    }
}
