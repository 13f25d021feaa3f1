package com.tencent.tencentmap.mapsdk.maps;

import android.graphics.PointF;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.IOverlay;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the Tencent map SDK's TencentMap: camera (Web Mercator, 256dp tiles; moves apply at
// once), markers and info windows, listeners and the my-location dot fed by the app's LocationSource.
public class TencentMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
    }

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 20f;

    private final MapView mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final ArrayList<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(39.908823, 116.397470), 10f, 0f, 0f);
    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    private boolean mMultipleInfoWindow = true;
    private LocationSource mLocationSource;
    private boolean mMyLocationEnabled;
    private MyLocationStyle mMyLocationStyle = new MyLocationStyle();
    private Marker mMyLocationDot;

    private final Marker.Host mHost = new Marker.Host() {
        @Override
        public ViewGroup getMapView() {
            return mView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            if (mInfoWindowAdapter == null) {
                return null;
            }
            View v = mInfoWindowAdapter.getInfoWindow(marker);
            return v != null ? v : mInfoWindowAdapter.getInfoContents(marker);
        }

        @Override
        public void onShowInfoWindow(Marker marker) {
            if (!mMultipleInfoWindow) {
                for (Marker m : mMarkers) {
                    if (m != marker) {
                        m.hideInfoWindow();
                    }
                }
            }
        }

        @Override
        public boolean onClick(Marker marker) {
            return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
        }

        @Override
        public void onRemove(Marker marker) {
            mMarkers.remove(marker);
        }
    };

    private final LocationSource.OnLocationChangedListener mLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!mMyLocationEnabled) {
                return;
            }
            if (mMyLocationDot != null) {
                mMyLocationDot.remove();
            }
            mMyLocationDot = new Marker(mMyLocationStyle.dotOptions(
                    new LatLng(location.getLatitude(), location.getLongitude())), mHost);
        }
    };

    TencentMap(MapView view) {
        mView = view;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(mCamera.target, mCamera.zoom, mCamera.tilt, mCamera.bearing);
    }

    /**
     * The camera jumps at once here: durationMs is ignored and the callback is never called,
     * whereas the SDK animates over the duration.
     */
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        CameraPosition p = update.mPosition;
        mCamera = new CameraPosition(p.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom)), p.tilt, p.bearing);
        mView.requestLayout();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void enableMultipleInfowindow(boolean enable) {
        mMultipleInfoWindow = enable;
    }

    public void setLocationSource(LocationSource source) {
        boolean enabled = mMyLocationEnabled;
        setMyLocationEnabled(false);
        mLocationSource = source;
        setMyLocationEnabled(enabled);
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == mMyLocationEnabled) {
            return;
        }
        mMyLocationEnabled = enabled;
        if (mLocationSource != null) {
            if (enabled) {
                mLocationSource.activate(mLocationListener);
            } else {
                mLocationSource.deactivate();
            }
        }
        if (!enabled && mMyLocationDot != null) {
            mMyLocationDot.remove();
            mMyLocationDot = null;
        }
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        mMyLocationStyle = style;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mHost);
        mMarkers.add(marker);
        return marker;
    }

    // The camera (keeping tilt and bearing) whose zoom and centre fit all points inside the view less the padding.
    public CameraPosition calculateZoomToSpanLevel(List<IOverlay> overlays, List<LatLng> points,
                                                   int paddingLeft, int paddingRight, int paddingTop, int paddingBottom) {
        // The overlays are ignored here; the SDK also fits the given overlays into the span.
        if (points == null || points.isEmpty()) {
            return null;
        }
        double x0 = 1, x1 = 0, y0 = 1, y1 = 0;
        for (LatLng p : points) {
            x0 = Math.min(x0, mx(p.longitude));
            x1 = Math.max(x1, mx(p.longitude));
            y0 = Math.min(y0, my(p.latitude));
            y1 = Math.max(y1, my(p.latitude));
        }
        double tile = tile();
        double zx = log2((width() - paddingLeft - paddingRight) / ((x1 - x0) * tile));
        double zy = log2((height() - paddingTop - paddingBottom) / ((y1 - y0) * tile));
        float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zx, zy)));
        double s = tile * Math.pow(2, zoom);
        LatLng target = new LatLng(lat((y0 + y1) / 2 + (paddingBottom - paddingTop) / 2.0 / s),
                lng((x0 + x1) / 2 + (paddingRight - paddingLeft) / 2.0 / s));
        return new CameraPosition(target, zoom, mCamera.tilt, mCamera.bearing);
    }

    void panBy(float dx, float dy) {
        mCamera = new CameraPosition(fromScreen(width() / 2f + dx, height() / 2f + dy), mCamera.zoom, mCamera.tilt, mCamera.bearing);
        mView.requestLayout();
    }

    void click(float x, float y) {
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    /**
     * Tilt and bearing are ignored by this projection, so the stub map is always flat and
     * north-up, unlike the SDK's.
     */
    PointF toScreen(LatLng ll) {
        double s = scale();
        return new PointF((float) ((mx(ll.longitude) - mx(mCamera.target.longitude)) * s + width() / 2.0),
                (float) ((my(ll.latitude) - my(mCamera.target.latitude)) * s + height() / 2.0));
    }

    LatLng fromScreen(float x, float y) {
        double s = scale();
        return new LatLng(lat(my(mCamera.target.latitude) + (y - height() / 2.0) / s),
                lng(mx(mCamera.target.longitude) + (x - width() / 2.0) / s));
    }

    private double tile() {
        return 256 * mView.getResources().getDisplayMetrics().density;
    }

    private double scale() {
        return tile() * Math.pow(2, mCamera.zoom);
    }

    private int width() {
        return mView.getWidth() > 0 ? mView.getWidth() : mView.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return mView.getHeight() > 0 ? mView.getHeight() : mView.getResources().getDisplayMetrics().heightPixels;
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    private static double mx(double lng) {
        return (lng + 180) / 360;
    }

    private static double my(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double lng(double x) {
        return x * 360 - 180;
    }

    private static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
