// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (play-services-maps), whose Google
// Play services host isn't here. Called by MapView.getMapAsync with the map once it is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
