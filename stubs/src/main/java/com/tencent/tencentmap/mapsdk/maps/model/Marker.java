package com.tencent.tencentmap.mapsdk.maps.model;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// Stand-in for the Tencent map SDK's Marker: a child view of the MapView (its info window above its
// icon, both in one column whose bottom centre sits on the position); a tap on the icon is a marker click.
public class Marker {
    // Stand-in internal: what a marker needs from its map.
    public interface Host {
        ViewGroup getMapView();
        View getInfoWindow(Marker marker);
        void onShowInfoWindow(Marker marker);
        boolean onClick(Marker marker);
        void onRemove(Marker marker);
    }

    private final Host mHost;
    private final LatLng mPosition;
    private final String mTitle;
    private final LinearLayout mView;
    private final ImageView mIcon;
    private View mWindow;
    private Object mTag;
    private boolean mInfoWindowEnable;

    public Marker(MarkerOptions options, Host host) {
        mHost = host;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mInfoWindowEnable = options.mInfoWindowEnable;
        Context ctx = host.getMapView().getContext();
        mView = new LinearLayout(ctx);
        mView.setOrientation(LinearLayout.VERTICAL);
        mView.setGravity(Gravity.CENTER_HORIZONTAL);
        mView.setTag(this);
        mIcon = new ImageView(ctx);
        if (options.mIcon != null) {
            mIcon.setImageResource(options.mIcon.mResId);
        }
        mIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mHost.onClick(Marker.this)) {
                    showInfoWindow();
                }
            }
        });
        setClickable(options.mClickable);
        mView.addView(mIcon);
        if (options.mCentered) {
            mView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    v.setTranslationY((b - t) / 2f);
                }
            });
        }
        host.getMapView().addView(mView);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void setClickable(boolean clickable) {
        mIcon.setClickable(clickable);
    }

    public void setInfoWindowEnable(boolean enable) {
        mInfoWindowEnable = enable;
        if (!enable) {
            hideInfoWindow();
        }
    }

    public void showInfoWindow() {
        if (!mInfoWindowEnable) {
            return;
        }
        View window = mHost.getInfoWindow(this);
        if (window == null && mTitle != null) {
            TextView tv = new TextView(mView.getContext());
            tv.setText(mTitle);
            tv.setBackgroundColor(Color.WHITE);
            window = tv;
        }
        if (window == null) {
            return;
        }
        hideInfoWindow();
        mHost.onShowInfoWindow(this);
        if (window.getParent() != null) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        mWindow = window;
        mView.addView(window, 0);
    }

    public void hideInfoWindow() {
        if (mWindow != null) {
            mView.removeView(mWindow);
            mWindow = null;
        }
    }

    public void remove() {
        hideInfoWindow();
        mHost.getMapView().removeView(mView);
        mHost.onRemove(this);
    }
}
