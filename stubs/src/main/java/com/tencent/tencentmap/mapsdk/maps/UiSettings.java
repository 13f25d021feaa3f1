package com.tencent.tencentmap.mapsdk.maps;

// Stand-in for the Tencent map SDK's UiSettings: the stand-in map draws no logo, scale bar or compass.
public class UiSettings {
    public void setLogoScale(float scale) {
    }

    public void setScaleViewEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
