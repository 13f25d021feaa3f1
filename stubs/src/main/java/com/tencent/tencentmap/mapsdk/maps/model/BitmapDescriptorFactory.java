package com.tencent.tencentmap.mapsdk.maps.model;

// Stand-in for the Tencent map SDK's BitmapDescriptorFactory.
public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }
}
