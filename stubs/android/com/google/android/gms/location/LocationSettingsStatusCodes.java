// Stand-in for com.google.android.gms.location.LocationSettingsStatusCodes of Google Play services
// (play-services-location), which is not available here. Only the members the app uses.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
