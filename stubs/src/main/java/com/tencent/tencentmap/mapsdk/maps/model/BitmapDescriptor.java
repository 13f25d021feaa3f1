package com.tencent.tencentmap.mapsdk.maps.model;

// Stand-in for the Tencent map SDK's BitmapDescriptor: a drawable resource id.
public class BitmapDescriptor {
    final int mResId;

    BitmapDescriptor(int resId) {
        mResId = resId;
    }
}
