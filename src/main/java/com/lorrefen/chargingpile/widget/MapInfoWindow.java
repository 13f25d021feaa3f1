/*
 * Wraps one inflated info-window layout for a map marker: a station card with a name, free and
 * total counts for fast and slow piles, and a unit fee. inflate() is the only way to build one,
 * and it looks up every child view once. The chained setters then fill those views before
 * getView() hands the view out. select() and unselect() switch the card between a highlighted
 * white-on-colour look and its normal look, and the view's tag points back to this wrapper.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.lorrefen.chargingpile.R;

public class MapInfoWindow {
    private Context mContext;
    private View mView;
    private View mInfoBg;
    private TextView mTvStationName;
    private TextView mTvPilesFastFreeCount;
    private TextView mTvPilesSlowFreeCount;
    private TextView mTvPilesFastTotal;
    private TextView mTvPilesSlowTotal;
    private TextView mTvUnitFee;
    private TextView mTvFeeUnit;
    private TextView mTvTagFast;
    private TextView mTvTagSlow;
    /**
     * Kept only so callers can pair the window with its marker; nothing in this class reads it.
     */
    private Marker mMarker;

    private MapInfoWindow(Context context, View view) {
        mContext = context;
        mView = view;
        // Code that holds only the View can get this wrapper back through getTag().
        mView.setTag(this);

        mInfoBg = mView.findViewById(R.id.ll_info_bg);
        mTvStationName = mView.findViewById(R.id.tv_station_name);
        mTvPilesFastFreeCount = mView.findViewById(R.id.tv_piles_fast_free_count);
        mTvPilesSlowFreeCount = mView.findViewById(R.id.tv_piles_slow_free_count);
        mTvPilesFastTotal = mView.findViewById(R.id.tv_piles_fast_total);
        mTvPilesSlowTotal = mView.findViewById(R.id.tv_piles_slow_total);
        mTvUnitFee = mView.findViewById(R.id.tv_unit_fee);
        mTvFeeUnit = mView.findViewById(R.id.tv_fee_unit);
        mTvTagFast = mView.findViewById(R.id.tv_station_tag_fast);
        mTvTagSlow = mView.findViewById(R.id.tv_station_tag_slow);
    }

    /**
     * Passing attachToRoot as false lets parent supply layout params only, so the returned view is
     * not yet attached and the caller must add it where it belongs.
     */
    public static MapInfoWindow inflate(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.map_info_window, parent, false);
        return new MapInfoWindow(context, view);
    }

    public MapInfoWindow stationName(String name) {
        // The text setters skip a view the layout lacks instead of throwing, and return this so
        // the calls can be chained.
        if (null != mTvStationName) {
            mTvStationName.setText(name);
        }
        return this;
    }

    public MapInfoWindow fastFreeCount(String freeCount) {
        if (null != mTvPilesFastFreeCount) {
            mTvPilesFastFreeCount.setText(freeCount);
        }
        return this;
    }

    public MapInfoWindow fastTotal(String total, int visibility) {
        // The argument is a flag, not a View constant: 0 hides the fast tag, free count and total
        // together, and any non-zero value shows all three.
        visibility = (0 == visibility) ? View.GONE : View.VISIBLE;

        // A missing view throws here and is swallowed, which also skips every later step; a null
        // mTvPilesFastTotal, for example, leaves the total text unset.
        try {
            mTvTagFast.setVisibility(visibility);
            mTvPilesFastFreeCount.setVisibility(visibility);
            mTvPilesFastTotal.setVisibility(visibility);

            mTvPilesFastTotal.setText(total);
        } catch (Exception e) {}

        return this;
    }

    public MapInfoWindow slowFreeCount(String freeCount) {
        if (null != mTvPilesSlowFreeCount) {
            mTvPilesSlowFreeCount.setText(freeCount);
        }
        return this;
    }

    /**
     * Works like fastTotal on the slow-pile views: 0 hides the tag, free count and total, any
     * other value shows them.
     */
    public MapInfoWindow slowTotal(String total, int visibility) {
        visibility = (0 == visibility) ? View.GONE : View.VISIBLE;

        try {
            mTvTagSlow.setVisibility(visibility);
            mTvPilesSlowFreeCount.setVisibility(visibility);
            mTvPilesSlowTotal.setVisibility(visibility);

            mTvPilesSlowTotal.setText(total);
        } catch (Exception e) {}

        return this;
    }

    public MapInfoWindow marker(Marker marker) {
        mMarker = marker;
        return this;
    }


    public MapInfoWindow unitFee(String unitFee) {
        if (null != mTvUnitFee) {
            mTvUnitFee.setText(unitFee);
        }
        return this;
    }

    public View getView() {
        return mView;
    }

    public Marker getMarker() {
        return mMarker;
    }

    /**
     * Unlike the setters there are no null checks, so every view looked up in the constructor must
     * exist in the layout. The selected look is white text on the selected background, and each
     * tag turns white with text in its own colour, orange for fast and green for slow.
     */
    public void select() {
        int whiteColor = mContext.getResources().getColor(R.color.colorWhite);

        mInfoBg.setBackgroundResource(R.drawable.info_bg_selected);

        mTvStationName.setTextColor(whiteColor);

        mTvPilesFastFreeCount.setTextColor(whiteColor);
        mTvPilesFastTotal.setTextColor(whiteColor);
        mTvTagFast.setTextColor(mContext.getResources().getColor(R.color.colorOrange));
        mTvTagFast.setBackgroundResource(R.drawable.tag_bg_white);

        mTvPilesSlowFreeCount.setTextColor(whiteColor);
        mTvPilesSlowTotal.setTextColor(whiteColor);
        mTvTagSlow.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
        mTvTagSlow.setBackgroundResource(R.drawable.tag_bg_white);

        mTvUnitFee.setTextColor(whiteColor);
        mTvFeeUnit.setTextColor(whiteColor);
    }

    /**
     * Restores the look that select() replaces, view by view: free counts and fee in orange or
     * green, totals in light gray, and white tag text on tag_bg for fast and tag_bg_green for
     * slow.
     */
    public void unselect() {
        int orangeColor = mContext.getResources().getColor(R.color.colorOrange);
        int greenColor = mContext.getResources().getColor(R.color.colorGreen);

        mInfoBg.setBackgroundResource(R.drawable.info_bg);

        mTvStationName.setTextColor(mContext.getResources().getColor(R.color.colorBlack));

        mTvPilesFastFreeCount.setTextColor(orangeColor);
        mTvPilesFastTotal.setTextColor(mContext.getResources().getColor(R.color.colorLightGray));
        mTvTagFast.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
        mTvTagFast.setBackgroundResource(R.drawable.tag_bg);

        mTvPilesSlowFreeCount.setTextColor(greenColor);
        mTvPilesSlowTotal.setTextColor(mContext.getResources().getColor(R.color.colorLightGray));
        mTvTagSlow.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
        mTvTagSlow.setBackgroundResource(R.drawable.tag_bg_green);

        mTvUnitFee.setTextColor(orangeColor);
        mTvFeeUnit.setTextColor(orangeColor);
    }
}
