// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (play-services-maps), whose Google
// Play services host isn't here. Builds the CameraUpdate objects GoogleMap.moveCamera takes.
package com.google.android.gms.maps;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** A camera move to the given zoom level, keeping the target. */
    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(zoom);
    }
}
