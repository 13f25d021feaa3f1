package com.tencent.tencentmap.mapsdk.maps.model;

// Stand-in for the Tencent map SDK's CameraPosition.
public class CameraPosition {
    public LatLng target;
    public float zoom;
    public float tilt;
    public float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
