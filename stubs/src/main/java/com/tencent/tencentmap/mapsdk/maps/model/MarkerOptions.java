package com.tencent.tencentmap.mapsdk.maps.model;

// Stand-in for the Tencent map SDK's MarkerOptions.
public class MarkerOptions {
    LatLng mPosition;
    String mTitle;
    BitmapDescriptor mIcon;
    boolean mInfoWindowEnable = true;
    boolean mClickable = true;
    boolean mCentered;

    public MarkerOptions(LatLng position) {
        mPosition = position;
    }

    public MarkerOptions infoWindowEnable(boolean enable) {
        mInfoWindowEnable = enable;
        return this;
    }

    // Every info window here is a view from the app's adapter.
    public MarkerOptions viewInfoWindow(boolean viewInfoWindow) {
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    // Markers are always drawn upright.
    public MarkerOptions flat(boolean flat) {
        return this;
    }
}
