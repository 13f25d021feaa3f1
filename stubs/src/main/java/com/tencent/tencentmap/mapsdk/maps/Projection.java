package com.tencent.tencentmap.mapsdk.maps;

import android.graphics.Point;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

// Stand-in for the Tencent map SDK's Projection (Web Mercator over the MapView's size).
public class Projection {
    private final TencentMap mMap;

    Projection(TencentMap map) {
        mMap = map;
    }

    public LatLng fromScreenLocation(Point point) {
        return mMap.fromScreen(point.x, point.y);
    }
}
