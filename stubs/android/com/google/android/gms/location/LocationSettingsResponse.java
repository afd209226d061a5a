// Stand-in for com.google.android.gms.location.LocationSettingsResponse of Google Play services
// (play-services-location), which is not available here.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
