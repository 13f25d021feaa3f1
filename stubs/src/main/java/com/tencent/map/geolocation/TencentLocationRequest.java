package com.tencent.map.geolocation;

// Stand-in for Tencent location's TencentLocationRequest (every fix carries city and district).
public class TencentLocationRequest {
    long mInterval = 10000;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long interval) {
        mInterval = interval;
        return this;
    }

    public TencentLocationRequest setRequestLevel(int level) {
        return this;
    }
}
