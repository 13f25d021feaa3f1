/*
 * Builds the station list screen: a pull-to-refresh wrapper, a sort filter button that opens a row
 * of sort choices, and a vertical RecyclerView whose adapter reads the shared station list from
 * StationBeanManager. The refresh and load-more callbacks only end their animations and fetch
 * nothing. The host calls setCurrentRange to set the empty-state text, and calls
 * notifyDataSetChanged after the shared list changes. Both of these use views created in
 * onCreateView. Tapping a row opens StationDetailsActivity and passes the station's key.
 */
package com.lorrefen.chargingpile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrefen.chargingpile.BaseActivity;
import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.StationDetailsActivity;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.data.StationBeanManager;
import com.lorrefen.chargingpile.widget.ButtonGroup;
import com.lorrefen.chargingpile.widget.FilterButton;
import com.lorrefen.chargingpile.widget.PullToRefreshLayout;
import com.lorrefen.chargingpile.widget.StationListAdapter;

public class StationListFragment extends Fragment {
    /**
     * These labels are shown in the sort row, and their array indices are the values ButtonGroup
     * reports. Index 0 is selected at startup, and item i becomes the filter button's title, so
     * the order here must match that meaning.
     */
    private static final String[] RECOMMEND_ITEMS = {
            "智能推荐", "距离最近", "价格最低", "空闲最多"
    };

    private BaseActivity mActivity;
    private TextView mNoContent;
    /**
     * Search radius in metres, as passed to setCurrentRange; -1 until the host sets it.
     */
    private int mRange = -1;
    private PullToRefreshLayout mRefreshLayout;
    private StationListAdapter mAdapter;

    public interface MapContext {
        void hideListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_station_list, container, false);
        // The cast requires the host to be a BaseActivity; any other host throws
        // ClassCastException here.
        mActivity = (BaseActivity)getActivity();

        mNoContent = root.findViewById(R.id.tv_no_content);
        mRefreshLayout = root.findViewById(R.id.pull_to_refresh);
        mRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onScroll(boolean isUp) {
            }

            // Refresh has no data source. It posts to a Handler bound to the calling thread's
            // Looper and, 500 ms later, ends the refresh animation with a success state.
            @Override
            public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
                // 刷新
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.refreshFinish(true);
                    }
                }, 500);
            }

            // Load-more finishes at once with success, so pulling up never adds rows.
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // 加载
                mRefreshLayout.loadMoreFinish(true);
            }
        });

        ButtonGroup bgSmartRecommendItems = root.findViewById(R.id.bg_smart_recommend_items);
        FilterButton fbSmartRecommend = root.findViewById(R.id.fb_smart_recommend);
        bgSmartRecommendItems.addButtons(RECOMMEND_ITEMS);
        // setCurrent only recolours the buttons and does not fire onChange, so fbSmartRecommend
        // keeps its layout text until the user picks a choice.
        bgSmartRecommendItems.setCurrent(0); // 选择智能推荐
        // The group was built without radio mode, so tapping the selected choice again reports -1.
        // In that case the else branch clears the button's selected state but leaves its last
        // text.
        bgSmartRecommendItems.setOnSelectChange(new ButtonGroup.OnSelectChange() {
            @Override
            public void onChange(int item) {
                // 关闭二级选择菜单
                bgSmartRecommendItems.setVisibility(View.INVISIBLE);

                // 处理选择
                if (item >= 0) {
                    fbSmartRecommend.setSelected(true);
                    fbSmartRecommend.setText(RECOMMEND_ITEMS[item]);
                } else {
                    fbSmartRecommend.setSelected(false);
                }
            }
        });
        // Each tap toggles the choice row. On closing, the button is resynced from the group's
        // current index in the same way as onChange, so closing without picking still shows the
        // active sort.
        fbSmartRecommend.setOnSelectChange(new FilterButton.OnSelectChange() {
            @Override
            public void onClick(View view) {
                if (bgSmartRecommendItems.getVisibility() == View.VISIBLE) {
                    // 隐藏二级菜单
                    int item = bgSmartRecommendItems.getCurrent();
                    if (item >= 0) {
                        fbSmartRecommend.setSelected(true);
                        fbSmartRecommend.setText(RECOMMEND_ITEMS[item]);
                    } else {
                        fbSmartRecommend.setSelected(false);
                    }
                    bgSmartRecommendItems.setVisibility(View.INVISIBLE);
                } else {
                    // 显示二级菜单
                    bgSmartRecommendItems.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onChange(View view, boolean b) {
            }

            @Override
            public void onSync(View view, boolean b) {
            }
        });

        // 填充Adapter
        RecyclerView rvStationList = root.findViewById(R.id.rv_station_list);
        rvStationList.setLayoutManager(new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false));
        // The empty-state label appears only when the shared list is empty; notifyDataSetChanged
        // repeats this same check.
        if (StationBeanManager.getInstance().getStations().size() > 0) {
            mNoContent.setVisibility(View.GONE);
        } else {
            mNoContent.setVisibility(View.VISIBLE);
        }
        // notifyDataSetChanged below passes no new list, so the adapter keeps rendering the list
        // object handed over here.
        mAdapter = new StationListAdapter(mActivity, StationBeanManager.getInstance().getStations(),
                new StationListAdapter.OnItemClick() {
                    @Override
                    public void onClick(StationBean item) {
                        // 跳转详情页
                        Intent intent = new Intent(mActivity, StationDetailsActivity.class);
                        // The station is given to StationBeanManager.helpHold, and only its key
                        // goes into the "station_bean" extra for the details screen.
                        StationBeanManager.helpHold(item);
                        intent.putExtra("station_bean", item.getKey());
                        mActivity.startActivity(intent);
                    }
                });
        rvStationList.setAdapter(mAdapter);

        // 分割线
        DividerItemDecoration itemDivider = new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL);
        itemDivider.setDrawable(mActivity.getResources().getDrawable(R.drawable.sep_station_list));
        rvStationList.addItemDecoration(itemDivider);

        return root;
    }

    /**
     * Integer division truncates the range. For example, 3500 gives "3km", and any range under
     * 1000 shows "0km". A call before onCreateView stores mRange but leaves the label unchanged.
     */
    public void setCurrentRange(int range) {
        mRange = range;
        if (mNoContent != null) {
            mNoContent.setText("周边" + (range / 1000) + "km，未搜索到充电站点");
        }
    }

    /**
     * Call this only after onCreateView; mNoContent and mAdapter are null before it runs.
     */
    public void notifyDataSetChanged() {
        if (StationBeanManager.getInstance().getStations().size() > 0) {
            mNoContent.setVisibility(View.GONE);
        } else {
            mNoContent.setVisibility(View.VISIBLE);
        }
        mAdapter.notifyDataSetChanged();
    }
}
