package com.tencent.map.geolocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

// Stand-in for Tencent location's TencentLocationManager: no device; the fix is read from the system
// properties tencent.location ("lat,lng"), tencent.location.city and tencent.location.district, and
// delivered on the given looper at once and then every request interval until removeUpdates.
public class TencentLocationManager {
    private static TencentLocationManager sInstance;
    private final HashMap<TencentLocationListener, Handler> mHandlers = new HashMap<>();

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TencentLocationManager();
        }
        return sInstance;
    }

    public synchronized int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener, Looper looper) {
        removeUpdates(listener);
        final Handler handler = new Handler(looper);
        final long interval = request.mInterval;
        mHandlers.put(listener, handler);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLocationChanged(fix(), TencentLocation.ERROR_OK, "OK");
                if (interval > 0 && mHandlers.get(listener) == handler) {
                    handler.postDelayed(this, interval);
                }
            }
        });
        // Always 0, meaning success; the real manager returns a nonzero code for setup errors such
        // as a bad key.
        return 0;
    }

    public synchronized void removeUpdates(TencentLocationListener listener) {
        Handler handler = mHandlers.remove(listener);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private static TencentLocation fix() {
        String[] latLng = System.getProperty("tencent.location", "25.815308,114.926059").split(",");
        final double lat = Double.parseDouble(latLng[0].trim());
        final double lng = Double.parseDouble(latLng[1].trim());
        final String city = System.getProperty("tencent.location.city", "赣州市");
        final String district = System.getProperty("tencent.location.district", "章贡区");
        return new TencentLocation() {
            public String getProvider() { return "gps"; }
            public double getLatitude() { return lat; }
            public double getLongitude() { return lng; }
            public float getAccuracy() { return 10f; }
            public float getBearing() { return 0f; }
            public String getCity() { return city; }
            public String getDistrict() { return district; }
        };
    }
}
