/*
 * Shows the signed-in user's orders as a paged list with pull-to-refresh and load-more, fetched by
 * posting to "/my_orders". mPageNo is shared state: the refresh and load-more listeners set it
 * before request() sends it, and the EVClient callbacks read it to decide whether a response
 * replaces the list (page 1) or appends to it, and which spinner to stop. mPageCount, taken from
 * each readable response, caps how far load-more can go. Sign-in and sign-out events from the
 * default EventBus rerun updateStatus on the UI thread, which starts again from page 1.
 */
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

import java.util.ArrayList;

public class OrdersListFragment extends Fragment implements EVClient.Response {

    private final static String TAG = "OrdersListFragment";

    /**
     * 1-based page of the request in flight; after a success it is the last page shown.
     */
    private int mPageNo = 1;
    /**
     * Sent as PageSize with every request; the server's PageCount is counted in pages of this
     * size.
     */
    private int mPageSize = 15;
    /**
     * Starts at 1, so load-more sends nothing until a response sets it; with PageCount 3,
     * load-more fetches pages 2 and 3 and then only closes its spinner.
     */
    private int mPageCount = 1;

    /**
     * Sign-in prompt; stays null if the setup below throws, which is why updateStatus checks it.
     */
    private View mGoToSignInView;
    private TextView  mNoContent;

    /**
     * Null until the setup below reaches it; request and onSuccess do nothing with the list while
     * it is null.
     */
    private OrdersListAdapter mAdapter;

    private PullToRefreshLayout mRefreshLayout;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_orders_list, container, false);
        mNoContent = (TextView)view.findViewById(R.id.tv_no_content);

        // A failure anywhere in this block is swallowed, so the adapter or the sign-in view may be
        // left null and the view is still returned.
        try {
            final BaseActivity activity = (BaseActivity)getActivity();

            RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.rv_orders_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            // The adapter is built before the refresh listener and the first request, so responses
            // can fill it.
            mAdapter = new OrdersListAdapter(activity);
            recyclerView.setAdapter(mAdapter);

            mGoToSignInView = view.findViewById(R.id.fl_go_to_sign_in);
            Button signIn = (Button)view.findViewById(R.id.btn_login_login_with_code);
            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens login; the fragment learns of the result through the SignedInEvent
                    // handler, not an activity result.
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                }
            });
        } catch (Exception e) {
        }

        // Found outside the try, so the refresh layout is wired even if the list setup failed.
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
                // E.g. mPageNo 2 and mPageCount 3 asks for page 3; at mPageNo 3 the spinner is
                // closed as done with no request.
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

        // First load for this view; it also sets whether the sign-in prompt shows.
        updateStatus();

        // Registered after the first load is started; unregistered in onDestroyView, so the
        // sign-in handlers run only while this fragment has a view.
        EventBus.getDefault().register(this);

        return view;
    }

    /**
     * Shows the sign-in prompt when signed out and restarts from page 1; while signed out no
     * request is sent and the list is emptied.
     */
    private void updateStatus() {
        if (mGoToSignInView != null) {
            mGoToSignInView.setVisibility(UserBean.IsSignedIn() ? View.GONE : View.VISIBLE);
        }

        mPageNo = 1;
        request();
    }

    private void request() {
        // Signed out, no request is sent: the last user's orders are dropped and a pending pull
        // is closed here.
        if (UserBean.IsSignedIn()) {
            // The current user's token goes with the page number and size; the reply comes to
            // onSuccess or onFailure, which each move their UI work to the UI thread.
            EVClient.api("/my_orders").addToken(UserBean.getCurrent().getToken())
                    .addJsonParam("PageNo", mPageNo)
                    .addJsonParam("PageSize", mPageSize)
                    .post().call(this);
        } else if (mAdapter != null) {
            mAdapter.clearItems();
            mAdapter.notifyDataSetChanged();
            mRefreshLayout.refreshFinish(false);
            mRefreshLayout.loadMoreFinish(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onUserSignedIn(UserBean.SignedInEvent event) {
        try {
            // Default subscribers run on the posting thread, so the update is posted to the UI
            // thread; if there is no activity, the call throws and the update is skipped.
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
            // Same path as sign-in: updateStatus hides nothing, shows the prompt and empties the
            // list through request().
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
            // Kept final so the runnable can use the same activity's application context for the
            // toast.
            final Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity.getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
                    // mPageNo decides which spinner to stop; a failed load-more keeps the listed
                    // pages and steps mPageNo back, so the next load-more asks for the same page.
                    if (mPageNo == 1) {
                        mRefreshLayout.refreshFinish(false);
                        // A failed first page shows the no-content text and leaves the adapter's
                        // rows as they were.
                        mNoContent.setVisibility(View.VISIBLE);
                    } else {
                        mPageNo--;
                        mRefreshLayout.loadMoreFinish(false);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onSuccess(String path, Object result) {
        if (mAdapter != null) {
            try {
                // A result that is not a JSONObject throws here and takes the catch path below.
                final JSONObject response = (JSONObject)result;

                // Orders are parsed on the calling thread and handed to the adapter on the UI
                // thread, together with the notify.
                mPageCount = JsonApp.getInt(response, "PageCount");
                JSONArray orders = JsonApp.getArray(response, "Orders");
                final ArrayList<OrderBean> items = new ArrayList<>();
                // Any order that fails to parse throws to the catch, so a page is dropped whole
                // and never added in part.
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject order = orders.getJSONObject(i);
                    items.add(OrderBean.fromJson(order));
                }
                // Kept for the insert range below, since items is only read inside the runnable.
                int itemCounts = orders.length();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Page 1 replaces the list; any later page only appends.
                        if (mPageNo == 1) {
                            mAdapter.clearItems();
                        }
                        for (OrderBean item : items) {
                            mAdapter.addItem(item);
                        }
                        // E.g. 15 rows listed and page 2 brings 7: the adapter then holds 22, so
                        // the range starts at 22 - 7 = 15 with 7 rows.
                        if (mPageNo > 1) {
                            // The new page's rows are inserted after the rows already listed.
                            mAdapter.notifyItemRangeInserted(mAdapter.getItemCount() - itemCounts, itemCounts);
                            mRefreshLayout.loadMoreFinish(true);
                        } else {
                            mAdapter.notifyDataSetChanged();
                            mRefreshLayout.refreshFinish(true);
                        }

                        // The no-content text shows only when no order is listed at all.
                        if (mAdapter.getItemCount() <= 0) {
                            mNoContent.setVisibility(View.VISIBLE);
                        } else {
                            mNoContent.setVisibility(View.GONE);
                        }
                    }
                });
            } catch (Exception e) {
                // Logged, then the list and spinners are set back on the UI thread.
                LogUtils.ep(TAG, e);
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A page 1 that cannot be read empties the list; a later page is
                            // handled as onFailure handles a failed load-more.
                            if (mPageNo == 1) {
                                mAdapter.clearItems();
                                mAdapter.notifyDataSetChanged();
                                mRefreshLayout.refreshFinish(false);
                                mNoContent.setVisibility(View.VISIBLE);
                            } else {
                                mPageNo--;
                                mRefreshLayout.loadMoreFinish(false);
                            }
                        }
                    });
                } catch (Exception e1) {
                }
            }
        }
    }
}
