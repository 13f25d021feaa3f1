package com.tencent.tencentmap.mapsdk.maps;

import android.location.Location;

// Stand-in for the Tencent map SDK's LocationSource.
public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
