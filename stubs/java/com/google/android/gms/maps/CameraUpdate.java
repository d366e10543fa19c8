// Stand-in for Google Maps (com.google.android.gms.maps): a change of the map's camera, either a
// whole position or a zoom alone (zoom is NaN when the position is whole).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;
    final float zoom;

    CameraUpdate(CameraPosition position, float zoom) {
        this.position = position;
        this.zoom = zoom;
    }
}
