package com.google.android.gms.maps.model;

/** Stand-in for the maps library's camera position: the point at the centre and the zoom. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
