package com.lorrefen.chargingpile.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrefen.chargingpile.BaseActivity;
import com.lorrefen.chargingpile.LoginActivity;
import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.data.OrderBean;
import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.chargingpile.widget.OrdersListAdapter;
import com.lorrefen.chargingpile.widget.PullToRefreshLayout;
import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.evserver.EVClient;
import com.lorrefen.utils.json.JsonApp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paged list of the signed-in user's orders, refreshed on sign-in and sign-out events and fed by
 * EVClient callbacks.
 */
public class OrdersListFragment extends Fragment implements EVClient.Response {

    private final static String TAG = "OrdersListFragment";

    /**
     * mPageNo is 1-based; mPageCount starts at 1 so load-more is refused until the server reports
     * a PageCount.
     */
    private int mPageNo = 1;
    private int mPageSize = 15;
    private int mPageCount = 1;

    private View mGoToSignInView;
    private TextView  mNoContent;

    private OrdersListAdapter mAdapter;

    private PullToRefreshLayout mRefreshLayout;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_orders_list, container, false);
        mNoContent = (TextView)view.findViewById(R.id.tv_no_content);

        // Any failure here leaves mAdapter or mGoToSignInView null; onSuccess then ignores results
        // and updateStatus skips the sign-in view.
        try {
            final BaseActivity activity = (BaseActivity)getActivity();

            RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.rv_orders_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            mAdapter = new OrdersListAdapter(activity);
            recyclerView.setAdapter(mAdapter);

            mGoToSignInView = view.findViewById(R.id.fl_go_to_sign_in);
            Button signIn = (Button)view.findViewById(R.id.btn_login_login_with_code);
            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                }
            });
        } catch (Exception e) {
        }

        mRefreshLayout = (PullToRefreshLayout)view.findViewById(R.id.pull_to_refresh);
        mRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                //刷新按钮下拉操作
                mPageNo = 1;//如果刷新，从第一页开始。
                request();
            }
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // With PageCount 3, load-more requests pages 2 and 3, then only closes the footer.
                if (mPageNo < mPageCount) {
                    mPageNo++;//如果加载更多，页数加1
                    request();
                } else {
                    mRefreshLayout.loadMoreFinish(true);
                }
            }
            @Override
            public void onScroll(boolean isTop) {

            }
        });

        updateStatus();

        EventBus.getDefault().register(this);

        return view;
    }

    /**
     * Shows the sign-in prompt when signed out and restarts from page 1; no request is sent while
     * signed out, so the old list stays.
     */
    private void updateStatus() {
        if (mGoToSignInView != null) {
            mGoToSignInView.setVisibility(UserBean.IsSignedIn() ? View.GONE : View.VISIBLE);
        }

        mPageNo = 1;
        request();
    }

    private void request() {
        // Signed-out callers get no callback, so a pending pull-to-refresh is never finished here.
        if (UserBean.IsSignedIn()) {
            EVClient.api("/my_orders").addToken(UserBean.getCurrent().getToken())
                    .addJsonParam("PageNo", mPageNo)
                    .addJsonParam("PageSize", mPageSize)
                    .post().call(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus may deliver on a background thread, so view work is moved to the UI thread; a
     * detached fragment makes getActivity null and the exception is dropped.
     */
    @Subscribe
    public void onUserSignedIn(UserBean.SignedInEvent event) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatus();
                }
            });
        } catch (Exception e) {
        }
    }

    @Subscribe
    public void onUserSignedOut(UserBean.SignedOutEvent event) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatus();
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onFailure(String path, final String reason) {
        try {
            final Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity.getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
                    // mPageNo decides which spinner to stop, so a failed load-more leaves mPageNo
                    // already advanced.
                    if (mPageNo == 1) {
                        mRefreshLayout.refreshFinish(false);
                    } else {
                        mRefreshLayout.loadMoreFinish(false);
                    }
                    mNoContent.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onSuccess(String path, Object result) {
        if (mAdapter != null) {
            // Page 1 replaces the list; later pages append to it.
            if (mPageNo == 1) {
                mAdapter.clearItems();
            }
            try {
                final JSONObject response = (JSONObject)result;

                // Items are added to the adapter on the calling thread before the UI-thread notify
                // below.
                mPageCount = JsonApp.getInt(response, "PageCount");
                JSONArray orders = JsonApp.getArray(response, "Orders");
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject order = orders.getJSONObject(i);
                    mAdapter.addItem(OrderBean.fromJson(order));
                }
                int itemCounts = orders.length();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mPageNo > 1) {
                            // Page 3 with size 15 notifies positions 30 to 44, regardless of how
                            // many orders actually arrived.
                            mAdapter.notifyItemRangeChanged((mPageNo - 1) * mPageSize, mPageSize);
                            mRefreshLayout.loadMoreFinish(true);
                        } else {
                            mAdapter.notifyDataSetChanged();
                            mRefreshLayout.refreshFinish(true);
                        }

                        // An empty later page also shows the no-content text even though earlier
                        // pages are listed.
                        if (itemCounts <= 0) {
                            mNoContent.setVisibility(View.VISIBLE);
                        } else {
                            mNoContent.setVisibility(View.GONE);
                        }
                    }
                });
            } catch (Exception e) {
                LogUtils.ep(TAG, e);
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the refresh spinner is stopped on a parse error, even when the
                            // failed request was a load-more.
                            mRefreshLayout.refreshFinish(false);
                            mNoContent.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Exception e1) {
                }
            }
        }
    }
}
