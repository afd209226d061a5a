// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps), whose Google Play
// services host isn't here. A marker GoogleMap.addMarker put on the map, at the options' position.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        this.position = latLng;
    }
}
