// Stand-in for com.google.android.gms.maps.model.MarkerOptions (play-services-maps), whose Google
// Play services host isn't here. The options a marker is added with; only the position is used.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions() {
    }

    /** Sets the marker's position and returns these options, for chaining. */
    public MarkerOptions position(LatLng latLng) {
        this.position = latLng;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
