// Stand-in for com.google.android.gms.location.LocationAvailability of Google Play services
// (play-services-location), which is not available here. Only the members the app calls.
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
