/*
 * Shows the charge connectors of one station, given as a serialized StationBean argument, with
 * counts of free and total fast and slow piles and a list that two tabs can filter to fast or
 * slow. onCreateView reads the station, builds the list and tabs, and posts to
 * "/station_connectors"; pull-to-refresh repeats that request, while load-more is closed at once
 * without one. onSuccess parses the connectors and, on the UI thread, replaces what the adapter
 * holds; tapping a row opens PileDetailsActivity with that pile. The adapter keeps one full list
 * plus fast and slow sublists, and its filter picks which one the RecyclerView sees.
 */
package com.lorrefen.chargingpile.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrefen.chargingpile.PileDetailsActivity;
import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.widget.PileIndicator;
import com.lorrefen.chargingpile.widget.PullToRefreshLayout;
import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.evserver.EVClient;
import com.lorrefen.utils.json.JsonApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PilesStatusFragment extends Fragment implements EVClient.Response {
    private final static String TAG = "PilesStatusFragment";

    /**
     * Read from the "bean" argument; request() and every parsed Pile use it.
     */
    private StationBean mStationBean;
    /**
     * Null until onCreateView sets it; onSuccess skips its work while it is null.
     */
    private PilesListAdapter mAdapter;

    private View mTabFast;
    private View mTabSlow;

    private PullToRefreshLayout mRefreshLayout;

    /**
     * Stores the station under "bean", the key onCreateView reads, so the fragment should be made
     * through this method; arguments are kept if the fragment is recreated.
     */
    public static PilesStatusFragment newInstance(StationBean bean) {
        PilesStatusFragment fragment = new PilesStatusFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("bean", bean);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_piles_status, container, false);

        // Any exception here, such as missing arguments, is swallowed and skips the rest of the
        // setup, including the first request; the view is still returned.
        try {
            Bundle bundle = getArguments();
            Activity activity = getActivity();
            mStationBean = (StationBean)bundle.getSerializable("bean");

            RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.rv_piles_list);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            DividerItemDecoration divider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            divider.setDrawable(activity.getResources().getDrawable(R.drawable.sep_piles_list));
            recyclerView.addItemDecoration(divider);

            // Row taps come back through OnItemClick with the pile bound to that row.
            mAdapter = new PilesListAdapter(activity, new PilesListAdapter.OnItemClick() {
                @Override
                public void onClick(StationBean.Pile pile) {
                    // The pile the adapter stored in the row's tag goes to the details screen as
                    // the "pile" extra.
                    startActivity(new Intent(getActivity(), PileDetailsActivity.class).putExtra("pile", pile));
                }
            });
            recyclerView.setAdapter(mAdapter);

            TextView tv;
            // The four counts come from the station passed in, not from the connector list, so a
            // refresh does not change them.
            tv = (TextView)view.findViewById(R.id.tv_piles_free_count);
            tv.setText(mStationBean.getFastFreeCount());

            tv = (TextView)view.findViewById(R.id.tv_piles_total);
            tv.setText(mStationBean.getFastTotal());

            tv = (TextView)view.findViewById(R.id.tv_piles_slow_free_count);
            tv.setText(mStationBean.getSlowFreeCount());

            tv = (TextView)view.findViewById(R.id.tv_piles_slow_total);
            tv.setText(mStationBean.getSlowTotal());

            mTabFast = view.findViewById(R.id.cl_tab_fast);
            // Each tab carries its filter constant as its tag; the shared click listener reads it
            // back to tell the tabs apart.
            mTabFast.setTag(PilesListAdapter.FILTER_FAST);
            mTabFast.setOnClickListener(mTabClickListener);

            mTabSlow = view.findViewById(R.id.cl_tab_slow);
            mTabSlow.setTag(PilesListAdapter.FILTER_SLOW);
            mTabSlow.setOnClickListener(mTabClickListener);

            mRefreshLayout = (PullToRefreshLayout)view.findViewById(R.id.pull_to_refresh);
            mRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                    request(mStationBean);
                }
                @Override
                public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                    // Connectors are not paged, so load-more is closed as done without a request.
                    mRefreshLayout.loadMoreFinish(true);
                }
                @Override
                public void onScroll(boolean isTop) {

                }
            });

            // First load; responses arrive in onSuccess or onFailure.
            request(mStationBean);
        } catch (Exception e) {
        }

        return view;
    }

    /**
     * Identifies the station by OperatorID and StationID; no user token is sent.
     */
    private void request(StationBean bean) {
        EVClient.api("/station_connectors")
                .addJsonParam("OperatorID", bean.getOperatorID())
                .addJsonParam("StationID", bean.getStationID())
                .post().call(this);
    }

    /**
     * Tabs act as toggles: with the filter on FAST, tapping the fast tab clears both tabs and
     * shows all; tapping the slow tab selects it, clears fast and shows only slow piles.
     */
    private View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Unboxes the Integer tag; a view without one throws and is only logged.
                int tag = (int) v.getTag();
                View selected = null;
                View toUnSelect = null;
                if (tag == PilesListAdapter.FILTER_FAST) {
                    selected = mTabFast;
                    toUnSelect = mTabSlow;
                } else {
                    selected = mTabSlow;
                    toUnSelect = mTabFast;
                }
                // The tapped tab is already the active filter, so it is turned off.
                if (tag == mAdapter.getFilter()) {
                    selected.setSelected(false);
                    toUnSelect.setSelected(false);
                    mAdapter.setFilter(PilesListAdapter.FILTER_ALL);
                } else {
                    selected.setSelected(true);
                    toUnSelect.setSelected(false);
                    mAdapter.setFilter(tag);
                }
            } catch (Exception e) {
                LogUtils.ep(TAG, e);
            }
        }
    };

    @Override
    public void onFailure(String path, String reason) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the refresh spinner stops; the list keeps the rows it had.
                    mRefreshLayout.refreshFinish(false);
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onSuccess(String path, Object result) {
        if (mAdapter != null) {
            // Connectors are parsed here and replace the lists on the UI thread, so a bad response
            // leaves an empty or partial list.
            final ArrayList<StationBean.Pile> piles = new ArrayList<>();
            // True only when every connector in "All" parsed.
            boolean isSucc = false;
            try {
                JSONObject response = (JSONObject)result;
                // "All" holds fast and slow connectors together; addItem sorts each into its
                // sublist.
                JSONArray params = JsonApp.getArray(response, "All");
                for (int i = 0; i < params.length(); i++) {
                    JSONObject connector = params.getJSONObject(i);
                    piles.add(new StationBean.Pile(mStationBean,
                            JsonApp.getString(connector, "ConnectorID"),
                            JsonApp.getString(connector, "ConnectorName"),
                            JsonApp.getInt(connector, "ConnectorType"),
                            JsonApp.getInt(connector, "VoltageUpperLimits"),
                            JsonApp.getInt(connector, "VoltageLowerLimits"),
                            JsonApp.getInt(connector, "Current"),
                            JsonApp.getDouble(connector, "Power"),
                            JsonApp.getString(connector, "ParkNo"),
                            JsonApp.getInt(connector, "NationalStandard"),
                            JsonApp.getInt(connector, "Status"),
                            JsonApp.getInt(connector, "ParkStatus"),
                            JsonApp.getInt(connector, "LockStatus"),
                            JsonApp.getBoolean(connector, "IsFast")));
                }
                isSucc = true;
            } catch (Exception e) {
                LogUtils.ep(TAG, e);
            }
            try {
                // Copied because isSucc is assigned twice and so cannot be read from the runnable.
                final boolean isSucc1 = isSucc;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing all three lists before re-adding keeps each pile in mAll and in
                        // exactly one sublist.
                        mAdapter.clearItems();
                        for (StationBean.Pile pile : piles) {
                            mAdapter.addItem(pile);
                        }
                        // A full notify, since the visible list may change in size and order.
                        mAdapter.notifyDataSetChanged();
                        mRefreshLayout.refreshFinish(isSucc1);
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds every pile in mAll and each also in mFastPiles or mSlowPiles by isFast(); getItemCount
     * and onBindViewHolder both read the list mFilter picks, so positions always index into that
     * one list.
     */
    static class PilesListAdapter extends RecyclerView.Adapter<PilesListAdapter.VH> {
        private Context mContext;

        private ArrayList<StationBean.Pile> mAll = new ArrayList<>();
        private ArrayList<StationBean.Pile> mFastPiles = new ArrayList<>();
        private ArrayList<StationBean.Pile> mSlowPiles = new ArrayList<>();

        static final int FILTER_ALL = 0;
        static final int FILTER_FAST = 1;
        static final int FILTER_SLOW = 2;

        /**
         * Any value other than FILTER_FAST or FILTER_SLOW is read as FILTER_ALL.
         */
        private int mFilter = FILTER_ALL;

        interface OnItemClick {
            void onClick(StationBean.Pile pile);
        }

        private OnItemClick mOnItemClick;

        PilesListAdapter(Context ctx, OnItemClick onItemClick) {
            mContext = ctx;
            mOnItemClick = onItemClick;
        }

        /**
         * Does not notify; the caller does so after adding the new piles.
         */
        void clearItems() {
            mAll.clear();
            mFastPiles.clear();
            mSlowPiles.clear();
        }

        /**
         * Appends without notifying, so a batch of adds needs one notify afterwards.
         */
        void addItem(StationBean.Pile pile) {
            mAll.add(pile);
            if (pile.isFast()) {
                mFastPiles.add(pile);
            } else {
                mSlowPiles.add(pile);
            }
        }

        /**
         * Notifies itself because the list being shown changes as a whole.
         */
        void setFilter(int filter) {
            mFilter = filter;
            notifyDataSetChanged();
        }

        int getFilter() {
            return mFilter;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_piles_list, parent, false);
            // One listener per holder; it reads the pile from the tag set at bind time, so it
            // follows the row as it is recycled.
            itemView.setClickable(true);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StationBean.Pile pile = (StationBean.Pile)v.getTag();
                    if (mOnItemClick != null) {
                        mOnItemClick.onClick(pile);
                    }
                }
            });
            return new VH(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            StationBean.Pile pile;
            if (mFilter == FILTER_FAST) {
                pile = mFastPiles.get(position);
            } else if (mFilter == FILTER_SLOW) {
                pile = mSlowPiles.get(position);
            } else {
                pile = mAll.get(position);
            }
            // Read back by the click listener created in onCreateViewHolder.
            holder.mItemView.setTag(pile);

            holder.mPileIndicator.setStatus(pile.getStatus());
            holder.mTvShortName.setText(pile.getName());
            holder.mTvCode.setText(pile.getID());
            holder.mTvChargeInterface.setText(pile.getStandard());
            holder.mTvRatePower.setText(pile.getPowerString());
            holder.mTvVoltage.setText(pile.getVoltageString());

            boolean isFast = pile.isFast();
            // Exactly one of the two tags shows for each pile.
            holder.mTagFast.setVisibility(isFast ? View.VISIBLE : View.GONE);
            holder.mTagSlow.setVisibility(isFast ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            // Must match the list used in onBindViewHolder, or a position could fall outside it.
            if (mFilter == FILTER_FAST) {
                return mFastPiles.size();
            } else if (mFilter == FILTER_SLOW) {
                return mSlowPiles.size();
            } else {
                return mAll.size();
            }
        }

        /**
         * Caches each row's views once, when the row is inflated, so binding does no lookups.
         */
        class VH extends RecyclerView.ViewHolder {
            View mItemView;

            PileIndicator mPileIndicator;

            TextView mTvShortName;
            TextView mTvCode;
            TextView mTvChargeInterface;
            TextView mTvRatePower;
            TextView mTvVoltage;
            View mTagFast;
            View mTagSlow;
            TextView mTvChargingStatus;
            TextView mTvRemindMoveCar;

            VH(@NonNull View itemView) {
                super(itemView);
                mItemView = itemView;
                mTvShortName = (TextView)itemView.findViewById(R.id.tv_pile_short_name);
                mTvCode = (TextView)itemView.findViewById(R.id.tv_pile_code);
                mTvChargeInterface = (TextView)itemView.findViewById(R.id.tv_pile_charge_interface);
                mTvRatePower = (TextView)itemView.findViewById(R.id.tv_pile_rate_power);
                mTvVoltage = (TextView)itemView.findViewById(R.id.tv_pile_voltage);
                mTagFast = itemView.findViewById(R.id.tv_pile_tag_fast);
                mTagSlow = itemView.findViewById(R.id.tv_pile_tag_slow);

                mTvChargingStatus = (TextView)itemView.findViewById(R.id.tv_pile_charging_status);
                mTvRemindMoveCar = (TextView)itemView.findViewById(R.id.tv_remind_move_car);

                mPileIndicator = (PileIndicator)itemView.findViewById(R.id.cp_pile_status);
            }
        }
    }
}
