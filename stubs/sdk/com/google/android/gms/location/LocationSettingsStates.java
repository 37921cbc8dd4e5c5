/* Stand-in for Google Play services (not served): whether location is usable. */
package com.google.android.gms.location;

public class LocationSettingsStates {
    private final boolean locationUsable;

    LocationSettingsStates(boolean locationUsable) {
        this.locationUsable = locationUsable;
    }

    public boolean isLocationUsable() {
        return locationUsable;
    }
}
