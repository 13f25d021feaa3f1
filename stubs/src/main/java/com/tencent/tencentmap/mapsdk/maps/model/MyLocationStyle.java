package com.tencent.tencentmap.mapsdk.maps.model;

// Stand-in for the Tencent map SDK's MyLocationStyle: the icon of the my-location dot.
// The camera never follows the fix, as with type 1 (no centring) used by the app.
public class MyLocationStyle {
    private BitmapDescriptor mIcon;

    public MyLocationStyle icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MyLocationStyle myLocationType(int type) {
        return this;
    }

    // Stand-in internal: options of the dot the map places at a fix.
    public MarkerOptions dotOptions(LatLng at) {
        MarkerOptions o = new MarkerOptions(at).icon(mIcon);
        o.mClickable = false;
        o.mInfoWindowEnable = false;
        o.mCentered = true;
        return o;
    }
}
