// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps), whose Google Play
// services host isn't here. It draws no tiles: it records what the code puts on it (the markers
// added and the camera position after each move), and its MapView shows that record.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<Marker>();
    // The library's default camera: target 0,0 at zoom 2 (whole world).
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2.0F);

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        mapView.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Stand-in only (the library has no such getter): the markers added so far, in order. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }
}
