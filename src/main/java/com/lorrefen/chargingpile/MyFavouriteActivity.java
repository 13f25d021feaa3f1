/*
 * Shows the user's favourite stations as a paged list that supports pull-to-refresh and load-more.
 * The adapter starts from the favourites held by UserBean, and every resume reloads page 1 from
 * the server. Requests go through EVClient with this activity as the Response, so onSuccess and
 * onFailure use the API path to tell list loads from deletions, and they move to the UI thread
 * before touching views. mPageNo is shared state: it is set before each request and read again in
 * the callbacks to decide whether to replace or append items and which spinner to stop.
 */
package com.lorrefen.chargingpile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.data.StationBeanManager;
import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.chargingpile.widget.PullToRefreshLayout;
import com.lorrefen.chargingpile.widget.StationListAdapter;
import com.lorrefen.chargingpile.widget.ToastCenter;
import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.evserver.EVClient;
import com.lorrefen.utils.json.JsonApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFavouriteActivity extends BaseActivity implements EVClient.Response {
    private static final String TAG = "MyFavouriteActivity";

    private PullToRefreshLayout mRefreshLayout;
    private StationListAdapter mAdapter;
    /**
     * mPageNo is 1-based and holds the page being requested; mPageCount comes from the last
     * successful response and caps load-more.
     */
    private int mPageNo = 1, mPageSize = 15, mPageCount = 1;
    private TextView mNoContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favourite);
        mNoContent = (TextView) findViewById(R.id.tv_no_content);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);
        ImageView btnBack = (ImageView) findViewById(R.id.iv_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_station_list);
        rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mAdapter = new StationListAdapter(this, UserBean.getCurrent().getMyFavourites(), new StationListAdapter.OnItemClick() {
            @Override
            public void onClick(StationBean bean) {
                Intent intent = new Intent(MyFavouriteActivity.this, StationDetailsActivity.class);
                // The bean is held by the manager, and only its key is passed in the intent.
                StationBeanManager.helpHold(bean);
                intent.putExtra("station_bean", bean.getKey());
                startActivity(intent);
            }
        }, new StationListAdapter.OnItemDelete() {
            @Override
            public void onClick(StationBean bean) {
                // Nothing is removed locally; the callbacks reload page 1 whether the cancel
                // succeeds or fails.
                EVClient.api("/favourite_cancel")
                        .addToken(UserBean.getCurrent().getToken())
                        .addJsonParam("OperatorID", bean.getOperatorID())
                        .addJsonParam("StationID", bean.getStationID())
                        .post().call(MyFavouriteActivity.this);

            }
        });
        rv.setAdapter(mAdapter);
        mRefreshLayout = (PullToRefreshLayout)findViewById(R.id.pull_to_refresh);
        mRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout refreshLayout) {
                mPageNo = 1;
                request();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout refreshLayout) {
                // For example, with mPageCount 3 and mPageNo 3, no request is made and load-more
                // simply finishes.
                if (mPageNo < mPageCount) {
                    mPageNo++;
                    request();
                } else {
                    mRefreshLayout.loadMoreFinish(true);
                }
            }

            @Override
            public void onScroll(boolean isReachTop) {

            }
        });

        DividerItemDecoration sep = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        sep.setDrawable(getResources().getDrawable(R.drawable.sep_station_list));
        rv.addItemDecoration(sep);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate, so page 1 is fetched and replaces the list every time
        // the screen becomes visible.
        mPageNo = 1;
        request();
    }

    /**
     * Sends whatever mPageNo holds at the time, so callers set it first.
     */
    private void request() {
        EVClient.api("/my_favourites")
                .addToken(UserBean.getCurrent().getToken())
                .addJsonParam("PageNo", mPageNo)
                .addJsonParam("PageSize", mPageSize)
                .post().call(this);
    }

    @Override
    public void onFailure(String s, final String reason) {
        // The path tells a failed cancel apart from a failed list load.
        if ("/favourite_cancel".equals(s)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCenter.make(MyFavouriteActivity.this, "取消失败", R.drawable.btn_cancel, 0).show();
                }
            });
            // The list is reloaded from page 1 even though the cancel failed.
            mPageNo = 1;
            request();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MyFavouriteActivity.this, reason, Toast.LENGTH_SHORT).show();
                    // mPageNo tells which spinner to stop: page 1 means a pull-to-refresh, later
                    // pages mean load-more. A failed later page is asked for again next time.
                    if (mPageNo == 1) {
                        mRefreshLayout.refreshFinish(false);
                    } else {
                        mPageNo--;
                        mRefreshLayout.loadMoreFinish(false);
                    }
                    mNoContent.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    @Override
    public void onSuccess(String s, Object o) {
        if ("/favourite_cancel".equals(s)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCenter.make(MyFavouriteActivity.this, "已取消收藏", R.drawable.btn_cancel, 0).show();
                }
            });
            mPageNo = 1;
            request();
        } else {
            if (mAdapter != null) {
                try {
                    // PageCount is stored before the stations are parsed, so the new count is kept
                    // even if parsing fails later.
                    JSONObject obj = (JSONObject) o;
                    mPageCount = JsonApp.getInt(obj, "PageCount");
                    JSONArray stations = JsonApp.getArray(obj, "Stations");
                    // The page is parsed here; the list the RecyclerView reads changes on the UI
                    // thread.
                    final ArrayList<StationBean> page = new ArrayList<>();
                    for (int i = 0; i < stations.length(); i++) {
                        JSONObject stationObj = stations.getJSONObject(i);
                        page.add(StationBean.fromFavourites(stationObj));
                    }
                    final int stationCounts = stations.length();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // mPageNo is read when this runs on the UI thread, not when the
                            // response arrived.
                            if (mPageNo == 1) {
                                mAdapter.clearItems();
                            }
                            mAdapter.addAllItems(page);
                            // The favourite flags are synced over the whole list, not just the new
                            // page.
                            StationBeanManager.getInstance().syncFavouriteStatus(mAdapter.getItems());
                            // With 15 items already shown and a second page of 15, the count
                            // becomes 30 and the inserted range starts at 15.
                            if (mPageNo > 1) {
                                // The page's items were appended at the end of the list.
                                mAdapter.notifyItemRangeInserted(mAdapter.getItemCount() - stationCounts, stationCounts);
                                mRefreshLayout.loadMoreFinish(true);
                            } else {
                                mAdapter.notifyDataSetChanged();
                                mRefreshLayout.refreshFinish(true);
                            }
                            // The no-content text shows only when the whole list is empty.
                            if(mAdapter.getItemCount() <= 0) {
                                mNoContent.setVisibility(View.VISIBLE);
                            } else {
                                mNoContent.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (Exception e) {
                    // This runs, for example, when the response is not a JSONObject or a station
                    // entry cannot be read.
                    LogUtils.ep(TAG, e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed later page is asked for again on the next load-more.
                            if (mPageNo > 1) {
                                mPageNo--;
                                mRefreshLayout.loadMoreFinish(false);
                            } else {
                                mRefreshLayout.refreshFinish(false);
                            }
                            mNoContent.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    }
}
