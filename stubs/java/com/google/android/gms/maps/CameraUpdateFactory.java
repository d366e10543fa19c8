// Stand-in for Google Maps (com.google.android.gms.maps): builds camera changes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Unlike the real factory, needs no initialisation.
 */
public final class CameraUpdateFactory {
    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position, java.lang.Float.NaN);
    }
}
