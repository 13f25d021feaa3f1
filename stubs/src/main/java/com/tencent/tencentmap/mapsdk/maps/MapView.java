package com.tencent.tencentmap.mapsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.tencent.tencentmap.mapsdk.maps.model.Marker;

// Stand-in for the Tencent map SDK's MapView: a plain ViewGroup on a flat background (no tiles) that
// places each marker's view at its projected position; a drag pans the camera, a tap is a map click.
public class MapView extends ViewGroup {
    private final TencentMap mMap;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE6ECE3);
        mMap = new TencentMap(this);
    }

    public TencentMap getMap() {
        return mMap;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        mMap.setMyLocationEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (child.getTag() instanceof Marker) {
                PointF p = mMap.toScreen(((Marker) child.getTag()).getPosition());
                int x = Math.round(p.x) - w / 2;
                int y = Math.round(p.y) - h;
                child.layout(x, y, x + w, y + h);
            } else {
                child.layout(0, 0, w, h);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only one-finger drags and taps are handled here; the Tencent map also zooms and rotates
        // with pinch and two-finger gestures.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = e.getX();
                mLastY = e.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = e.getX() - mLastX;
                float dy = e.getY() - mLastY;
                if (mDragging || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mDragging = true;
                    mMap.panBy(-dx, -dy);
                    mLastX = e.getX();
                    mLastY = e.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    performClick();
                    mMap.click(e.getX(), e.getY());
                }
                break;
        }
        return true;
    }
}
