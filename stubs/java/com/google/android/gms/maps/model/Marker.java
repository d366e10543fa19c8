// Stand-in for Google Maps (com.google.android.gms.maps.model): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private Object tag;
    private String title;

    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
