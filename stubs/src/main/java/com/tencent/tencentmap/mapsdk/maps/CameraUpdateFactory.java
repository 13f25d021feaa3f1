package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;

// Stand-in for the Tencent map SDK's CameraUpdateFactory.
public class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(new CameraPosition(position.target, position.zoom, position.tilt, position.bearing));
    }
}
