package com.tencent.tencentmap.mapsdk.maps.model;

// Stand-in for the Tencent map SDK's IOverlay (only passed as null by the app).
public interface IOverlay {
}
