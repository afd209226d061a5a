// Stand-in for com.google.android.gms.maps.model.CameraPosition (play-services-maps), whose Google
// Play services host isn't here. Where the map's camera points (target) and its zoom level, as
// GoogleMap.getCameraPosition reports it.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
