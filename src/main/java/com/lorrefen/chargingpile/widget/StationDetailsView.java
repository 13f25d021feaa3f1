/*
 * Fills a station summary panel from a StationBean. It shows the name, position text, unit fee,
 * fast and slow pile counts, current period, attribute tags and a cover image with rounded
 * corners. Child views are looked up in onFinishInflate, so setBean works only after the view has
 * been inflated from XML. onChangeDetails takes the bean from a map Marker's tag. setBean also
 * stores the bean in the share and favourite buttons' tags for click handlers to read, and rewires
 * the navigate button.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.utils.navigate.NavigateApp;

public class StationDetailsView extends LinearLayout {
    private Context mContext;
    private ImageView mTvStationImage;
    private TextView mTvStationName;
    private TextView mTvDistanceAndPosition;
    private TextView mTvUnitFee;
    private TextView mTvFastFreeCount;
    private TextView mTvFastTotal;
    private TextView mTvSlowFreeCount;
    private TextView mTvSlowTotal;
    private TextView mTvPeriod;
    private TagsLayout mTagsView;
    private View mBtnShare;
    private View mBtnFavourite;
    private View mBtnNavigate;

    public StationDetailsView(Context context) {
        super(context);
        this.mContext = context;
    }

    public StationDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public StationDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    public StationDetailsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
    }

    /**
     * The marker tag must hold a StationBean. A null tag makes setBean return without changes, and
     * a tag of another type throws ClassCastException.
     */
    public void onChangeDetails(Marker marker) {
        setBean((StationBean) marker.getTag());
    }

    /**
     * Runs once the children from XML exist; before that, every view field is null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTvStationImage = findViewById(R.id.iv_details_station_icon);
        mTvStationName = findViewById(R.id.tv_details_station_name);
        mTvDistanceAndPosition = findViewById(R.id.tv_details_station_position);
        mTvUnitFee = findViewById(R.id.tv_station_unit_fee);
        mTvFastFreeCount = findViewById(R.id.tv_piles_free_count);
        mTvFastTotal = findViewById(R.id.tv_piles_total);
        mTvSlowFreeCount = findViewById(R.id.tv_piles_slow_free_count);
        mTvSlowTotal = findViewById(R.id.tv_piles_slow_total);
        mTvPeriod = findViewById(R.id.tv_station_current_period);
        mBtnShare = findViewById(R.id.fl_btn_share);
        mBtnFavourite = findViewById(R.id.fl_btn_favourite);
        mBtnNavigate = findViewById(R.id.iv_details_navigate_to);
        mTagsView = findViewById(R.id.vw_details_tags_container);
    }

    /**
     * Looks up the id among this view and its descendants at call time; an id that is not found is
     * silently ignored.
     */
    public void setButtonOnClickListener(int resId, OnClickListener listener) {
        View view = findViewById(resId);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public void setBean(StationBean bean) {
        // A null bean leaves the previous station's values on screen.
        if (bean == null) return;
        mTvStationName.setText(bean.getName());
        mTvDistanceAndPosition.setText(bean.getDistanceAndPosition());
        mTvUnitFee.setText(bean.getUnitFeeNumber());
        mTvFastTotal.setText(bean.getFastTotal());
        mTvFastFreeCount.setText(bean.getFastFreeCount());
        mTvSlowTotal.setText(bean.getSlowTotal());
        mTvSlowFreeCount.setText(bean.getSlowFreeCount());
        mTvPeriod.setText(bean.getPolicy());
        // The favourite, share and navigate buttons may be absent from the layout and are
        // null-checked. The text views and the tags view are not checked, so the layout must
        // contain them.
        if (mBtnFavourite != null) {
            mBtnFavourite.setSelected(bean.getFavourite());
            // The selected state mirrors the bean's favourite flag. The tag lets a listener added
            // through setButtonOnClickListener tell which station it acts on.
            mBtnFavourite.setTag(bean);
        }
        if (mBtnShare != null) mBtnShare.setTag(bean);
        if (mBtnNavigate != null) {
            // Each call replaces the listener with one that captures this bean, so navigation
            // targets the station shown most recently.
            mBtnNavigate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigateApp.show(mContext, bean);
                }
            });
        }
        mTagsView.newTags(bean.getStationAttrs(), -1);

        //显示充电站封面图片
        try {
            // RoundedCorners(10) rounds by 10 pixels. An exception while starting the load is
            // swallowed, leaving the text already set in place.
            Glide.with(mContext)
                    .load(bean.getCoverImage())
                    .centerCrop()
                    .error(R.drawable.pile_gray)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                    .apply(new RequestOptions().placeholder(R.drawable.pile_gray))
                    .into(mTvStationImage);
        } catch (Exception e) {
        }
    }
}
