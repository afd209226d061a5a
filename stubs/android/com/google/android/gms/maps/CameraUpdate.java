// Stand-in for com.google.android.gms.maps.CameraUpdate (play-services-maps), whose Google Play
// services host isn't here. A camera move made by CameraUpdateFactory; GoogleMap.moveCamera applies
// it to the map's camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    /** New zoom level, or NaN to keep the current one. */
    final float zoom;

    CameraUpdate(float zoom) {
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition(current.target, Float.isNaN(zoom) ? current.zoom : zoom);
    }
}
