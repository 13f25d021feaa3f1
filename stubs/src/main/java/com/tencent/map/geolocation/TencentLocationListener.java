package com.tencent.map.geolocation;

// Stand-in for Tencent location's TencentLocationListener.
public interface TencentLocationListener {
    void onLocationChanged(TencentLocation location, int error, String reason);

    /**
     * The stub manager never calls this; the real SDK reports provider status changes here.
     */
    void onStatusUpdate(String name, int status, String desc);
}
