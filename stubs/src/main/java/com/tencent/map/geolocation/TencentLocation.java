package com.tencent.map.geolocation;

// Stand-in for Tencent location's TencentLocation: one fix.
public interface TencentLocation {
    int ERROR_OK = 0;

    String getProvider();

    double getLatitude();

    double getLongitude();

    float getAccuracy();

    float getBearing();

    String getCity();

    String getDistrict();
}
