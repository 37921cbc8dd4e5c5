/* Stand-in for Google Play services (not served): the location settings a check found. */
package com.google.android.gms.location;

public class LocationSettingsStates {
}
