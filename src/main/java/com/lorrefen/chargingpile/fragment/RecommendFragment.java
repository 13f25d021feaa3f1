/*
 * Shows recommended charging stations for the signed-in user, fetched by posting a position to the
 * "/recommend" endpoint. Each resume and each sign-in or sign-out event from EventBus runs
 * updateStatus. updateStatus shows or hides the sign-in prompt and calls request, and a pull-down
 * also calls request. The EVClient callbacks onSuccess and onFailure post their work to the UI
 * thread, where the adapter's station list and tag map are rebuilt and the pull-to-refresh spinner
 * is closed. Tapping a row hands the station to StationBeanManager and opens the details screen
 * with only the station's key in the Intent.
 */
package com.lorrefen.chargingpile.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrefen.chargingpile.BaseActivity;
import com.lorrefen.chargingpile.LoginActivity;
import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.StationDetailsActivity;
import com.lorrefen.chargingpile.data.CitiesApp;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.data.StationBeanManager;
import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.chargingpile.widget.PullToRefreshLayout;
import com.lorrefen.chargingpile.widget.StationDetailsView;
import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.evserver.EVClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements EVClient.Response so that request can pass the fragment itself as the callback for
 * the "/recommend" call.
 */
public class RecommendFragment extends Fragment implements EVClient.Response
{
    private static final String TAG = "RecommendFragment";
    /**
     * Holds only the most recently created instance until it is destroyed; each getInstance call
     * replaces it, so it is never a shared singleton.
     */
    private static RecommendFragment mInstance;
    /**
     * Every call builds a new fragment, so callers never share one; onDestroy clears mInstance
     * only while it still points at the fragment being destroyed.
     */
    public static RecommendFragment getInstance()
    {
        mInstance = new RecommendFragment();
        return mInstance;
    }
    private PullToRefreshLayout mRefreshLayout;
    private RecommendListAdapter mAdapter;
    private View mGoToSignInView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_recommend, container, false);

        // 初始化顶部工具栏状态的高度
        View statusView = view.findViewById(R.id.v_status);
        // The cast fails when the host is not a BaseActivity, and getActivity is null once the
        // fragment is detached; in both cases the catch leaves the status view as inflated.
        try
        {
            BaseActivity activity = (BaseActivity) getActivity();
            activity.setStatusBarColorAndHeight(statusView, true);
        }
        catch(Exception e)
        {
        }

        // 初始化未登录项
        mGoToSignInView = view.findViewById(R.id.fl_go_to_sign_in);
        Button loginWithCode = (Button) view.findViewById(R.id.btn_login_login_with_code);
        loginWithCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A click that arrives while the fragment is detached has no activity; the
                // resulting exception is dropped and no login screen opens.
                try
                {
                    Activity activity = getActivity();
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                }
                catch(Exception e)
                {
                }
            }
        });

        // 初始化列表项
        try
        {
            final Activity activity = getActivity();
            RecyclerView listView = (RecyclerView) view.findViewById(R.id.rv_recommend_list);
            LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
            listView.setLayoutManager(manager);
            // The listener keeps the activity captured while the view was created and uses it for
            // every later row tap.
            mAdapter = new RecommendListAdapter(activity, new RecommendListAdapter.OnItemClick()
            {
                @Override
                public void onClick(StationBean bean)
                {
                    Intent intent = new Intent(activity, StationDetailsActivity.class);
                    // The Intent carries only the bean's key under "station_bean"; the bean itself
                    // is passed to StationBeanManager.helpHold before the activity is started.
                    StationBeanManager.helpHold(bean);
                    intent.putExtra("station_bean", bean.getKey());
                    activity.startActivity(intent);
                }
            });
            listView.setAdapter(mAdapter);
            DividerItemDecoration decoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            decoration.setDrawable(activity.getResources().getDrawable(R.drawable.sep_station_list));
            listView.addItemDecoration(decoration);
        }
        catch(Exception e)
        {
        }

        // 下拉处理
        mRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.pull_to_refresh);
        mRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
            {
                // A pull-down re-fetches the whole list; this screen has no paging.
                request();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
            {
                // No more pages exist here, so load-more is closed at once and reported as
                // successful.
                mRefreshLayout.loadMoreFinish(true);
            }

            @Override
            public void onScroll(boolean isScrollUp)
            {
            }
        });

        // Registered with each view and unregistered in onDestroyView, so a view created again
        // registers once more.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A newer fragment from getInstance may already be in mInstance; this check keeps the
        // destruction of an older fragment from clearing it.
        if(mInstance == this)
        {
            mInstance = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every return to the foreground, so a change of sign-in state made elsewhere is
        // picked up and the list is fetched again.
        updateStatus();
    }

    @Subscribe
    public void onUserSignedIn(UserBean.SignedInEvent event)
    {
        try
        {
            // EventBus delivers a plain @Subscribe on the posting thread, so the view work is
            // moved to the UI thread; a detached fragment throws here and the event is dropped.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateStatus();
                }
            });
        }
        catch(Exception e)
        {
        }
    }

    @Subscribe
    public void onUserSignedOut(UserBean.SignedOutEvent event)
    {
        try
        {
            // Same path as sign-in: updateStatus shows the prompt, and request then closes the
            // spinner without calling the server.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateStatus();
                }
            });
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Only the prompt's visibility depends on sign-in state; request is called either way and
     * decides for itself whether to contact the server.
     */
    private void updateStatus()
    {
        if(mGoToSignInView != null)
        {
            mGoToSignInView.setVisibility(UserBean.IsSignedIn() ? View.GONE : View.VISIBLE);
        }
        request();
    }

    /**
     * Sends the user's current position, or the user's default position when CitiesApp reports the
     * current city is not a target city; signed-out users send no request, and a pull-down is
     * closed at once.
     */
    private void request()
    {
        if(UserBean.IsSignedIn())
        {
            double lat = UserBean.getCurrent().getLat();
            double lng = UserBean.getCurrent().getLng();
            // For example, a signed-in user outside a target city sends getDefaultLat and
            // getDefaultLng in place of the live coordinates read just above.
            if(!CitiesApp.isTargetCity())
            {
                lat = UserBean.getCurrent().getDefaultLat();
                lng = UserBean.getCurrent().getDefaultLng();
            }
            // Sends the token plus Lat and Lng as JSON by POST; the reply arrives at onSuccess or
            // onFailure on this fragment.
            EVClient.api("/recommend")
                .addToken(UserBean.getCurrent().getToken())
                .addJsonParam("Lat", lat)
                .addJsonParam("Lng", lng)
                .post()
                .call(this);
        }
        else
        {
            mRefreshLayout.refreshFinish(false);
        }
    }

    @Override
    public void onFailure(String tag, String reason)
    {
        try
        {
            // A failed request keeps whatever list is already shown and only closes the spinner as
            // failed.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mRefreshLayout.refreshFinish(false);
                }
            });
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public void onSuccess(String tag, final Object data)
    {
        // mAdapter stays null when list setup threw in onCreateView; the response is then ignored.
        if(mAdapter != null)
        {
            try
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Clearing first makes each response replace the list instead of extending
                        // it.
                        mAdapter.clearItems();
                        try
                        {
                            // The reply must be a JSONObject holding a "Recommends" array; each
                            // element becomes one StationBean through StationBean.fromPOI.
                            JSONArray recommends = ((JSONObject) data).getJSONArray("Recommends");
                            for(int i = 0; i < recommends.length(); i++)
                            {
                                JSONObject station = recommends.getJSONObject(i);
                                StationBean bean = StationBean.fromPOI(station);
                                mAdapter.addItem(bean);

                                // A station without a "Tags" array makes getJSONArray throw, which
                                // sends control to the catch below, where the spinner closes as
                                // failed.
                                JSONArray tags = station.getJSONArray("Tags");
                                if(tags.length() > 0)
                                {
                                    ArrayList<String> list = new ArrayList<>();
                                    for(int j = 0; j < tags.length(); j++)
                                    {
                                        list.add(tags.getString(j));
                                    }
                                    // Tags are stored under the station's index i in the response;
                                    // stations with an empty array get no entry, so their tag row
                                    // is hidden when bound.
                                    mAdapter.addTags(i, list);
                                }
                            }
                            // A single notify follows the full rebuild, because clearItems and
                            // addItem do not notify on their own.
                            mAdapter.notifyDataSetChanged();
                            mRefreshLayout.refreshFinish(true);
                        }
                        catch(Exception e)
                        {
                            LogUtils.ep(TAG, e);
                            mRefreshLayout.refreshFinish(false);
                        }
                    }
                });
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * Holds the stations in list order and their tags in a map keyed by the same position;
     * clearItems, addItem and addTags change data without notifying, so the caller must notify.
     */
    static class RecommendListAdapter extends RecyclerView.Adapter<RecommendListAdapter.VH>
    {
        private Context mContext;
        private ArrayList<StationBean> mBeans;
        /**
         * Maps list position to that station's tag strings; a missing key means the row shows no
         * tags.
         */
        private Map<Integer, ArrayList<String>> mTags;

        interface OnItemClick
        {
            void onClick(StationBean bean);
        }
        private OnItemClick mOnItemClick;

        RecommendListAdapter(Context context, OnItemClick onItemClick)
        {
            mBeans = new ArrayList<>();
            mTags = new HashMap<>();
            mContext = context;
            mOnItemClick = onItemClick;
        }

        void clearItems()
        {
            mBeans.clear();
            mTags.clear();
        }

        void addItem(StationBean bean)
        {
            if(bean == null)
            {
                return;
            }
            mBeans.add(bean);
        }
        void addTags(int index, ArrayList<String> list)
        {
            mTags.put(index, list);
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_recommend_list, parent, false);
            // The station is read from the view's tag, which onBindViewHolder sets on every bind,
            // so a recycled row reports the station it shows now rather than the one it was
            // created for.
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    StationBean bean = (StationBean) view.getTag();
                    if(mOnItemClick != null)
                    {
                        mOnItemClick.onClick(bean);
                    }
                }
            });
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(VH holder, final int position)
        {
            StationBean bean = mBeans.get(position);
            holder.itemView.setTag(bean);
            holder.detailsView.setBean(bean);

            // Without tags, the tag row turns INVISIBLE and keeps its space, while each tag view
            // turns GONE. For example, two tags show slots 0 and 1 and hide slot 2; a fourth tag
            // or more is not shown, since only three slots exist.
            if(mTags.get(position) == null)
            {
                holder.recommendTagView.setVisibility(View.INVISIBLE);
                for(int i = 0; i < holder.tagViews.length; i++)
                {
                    holder.tagViews[i].setVisibility(View.GONE);
                }
            }
            else
            {
                holder.recommendTagView.setVisibility(View.VISIBLE);
                int count = mTags.get(position).size();
                for(int i = 0; i < holder.tagViews.length; i++)
                {
                    if(i >= count)
                    {
                        holder.tagViews[i].setVisibility(View.GONE);
                    }
                    else
                    {
                        holder.tagViews[i].setVisibility(View.VISIBLE);
                        holder.tagViews[i].setText(mTags.get(position).get(i));
                    }
                }
            }
        }

        @Override
        public int getItemCount()
        {
            return mBeans.size();
        }

        class VH extends RecyclerView.ViewHolder
        {
            View itemView;
            StationDetailsView detailsView;
            View recommendTagView;
            TextView[] tagViews;
            VH(View view)
            {
                super(view);
                itemView = view;

                detailsView = (StationDetailsView) view.findViewById(R.id.vw_station_details);

                recommendTagView = view.findViewById(R.id.ll_recommend_tag);
                // Exactly three tag slots exist per row, which is the most tags a row can show.
                tagViews = new TextView[3];
                tagViews[0] = (TextView) view.findViewById(R.id.tv_recommend_tag0);
                tagViews[1] = (TextView) view.findViewById(R.id.tv_recommend_tag1);
                tagViews[2] = (TextView) view.findViewById(R.id.tv_recommend_tag2);
            }
        }
    }
}
