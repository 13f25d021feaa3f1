/*
 * Lists comments for one station in pages fetched from "/station_comments". newInstance stores the
 * station in the fragment arguments, and onCreateView reads it back, builds the list and requests
 * page 1. A pull-down resets mPageNo to 1. A load-more raises mPageNo while it is below
 * mPageCount, which each successful response updates. Both callbacks read mPageNo to choose
 * between replacing and appending rows and between closing the refresh and the load-more spinner,
 * so mPageNo must still match the request in flight when they run.
 */
package com.lorrefen.chargingpile.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.data.CommentBean;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.widget.PullToRefreshLayout;
import com.lorrefen.chargingpile.widget.StationCommentsAdapter;
import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.evserver.EVClient;
import com.lorrefen.utils.json.JsonApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Implements EVClient.Response so that request can pass the fragment itself as the callback.
 */
public class StationCommentFragment extends Fragment implements EVClient.Response
{
    private static final String TAG = "StationCommentFragment";

    private StationBean mBean;
    private PullToRefreshLayout mRefreshLayout;
    private TextView mNoContent;
    private StationCommentsAdapter mAdapter;
    /**
     * Pages are numbered from 1; the value 1 means the next result replaces the list.
     */
    private int mPageNo = 1;
    private int mPageSize = 15;
    /**
     * Starts at 1, so a load-more before the first reply only closes the spinner; each reply
     * overwrites it with "PageCount".
     */
    private int mPageCount = 1;

    public static StationCommentFragment newInstance(StationBean bean)
    {
        StationCommentFragment fragment = new StationCommentFragment();
        Bundle args = new Bundle();
        // Putting the bean in the arguments requires StationBean to be Serializable, and lets the
        // framework hand the same bean back when it recreates the fragment.
        args.putSerializable("bean", bean);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_station_comment, container, false);
        mNoContent = (TextView) view.findViewById(R.id.tv_no_content);

        // A missing argument or an adapter error ends the block early; the view is then returned
        // without a working list and no request is sent.
        try
        {
            Bundle args = getArguments();
            FragmentActivity activity = getActivity();

            // 桩信息
            mBean = (StationBean) args.getSerializable("bean");

            // 初始化列表项
            RecyclerView listView = (RecyclerView) view.findViewById(R.id.rv_station_comments_list);
            LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
            listView.setLayoutManager(manager);
            mAdapter = new StationCommentsAdapter(activity, mBean);
            listView.setAdapter(mAdapter);

            // 下拉处理
            mRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.pull_to_refresh);
            mRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
                {
                    mPageNo = 1;
                    request(mBean);
                }

                @Override
                public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
                {
                    // For example, with mPageCount 3 and mPageNo 2, page 3 is requested; at
                    // mPageNo 3 the spinner closes as successful with no request.
                    if(mPageNo < mPageCount)
                    {
                        mPageNo++;
                        request(mBean);
                    }
                    else
                    {
                        mRefreshLayout.loadMoreFinish(true);
                    }
                }

                @Override
                public void onScroll(boolean isScrollUp)
                {
                }
            });

            // 请求数据
            request(mBean);
        }
        catch(Exception e)
        {
        }

        return view;
    }

    /**
     * Identifies the station by OperatorID and StationID and asks for page mPageNo of mPageSize
     * comments; the reply goes to onSuccess or onFailure.
     */
    private void request(StationBean bean)
    {
        EVClient.api("/station_comments")
            .addJsonParam("OperatorID", bean.getOperatorID())
            .addJsonParam("StationID", bean.getStationID())
            .addJsonParam("PageNo", mPageNo)
            .addJsonParam("PageSize", mPageSize)
            .post()
            .call(this);
    }

    @Override
    public void onFailure(String tag, final String reason)
    {
        try
        {
            final Activity activity = getActivity();
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The server's reason text is shown directly as the toast.
                    Toast.makeText(activity, reason, Toast.LENGTH_SHORT).show();
                    // mPageNo selects which spinner to close; a failed load-more keeps the listed
                    // pages and steps mPageNo back, so the next load-more asks for the same page.
                    if(mPageNo == 1)
                    {
                        mRefreshLayout.refreshFinish(false);
                        // The empty-state text is shown after a failed first page even though the
                        // earlier rows stay in the adapter.
                        mNoContent.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mPageNo--;
                        mRefreshLayout.loadMoreFinish(false);
                    }
                }
            });
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public void onSuccess(String tag, Object data)
    {
        // With no adapter the response is ignored and no spinner is closed.
        if(mAdapter != null)
        {
            try
            {
                JSONObject json = (JSONObject) data;
                // mPageCount is updated before the comments are parsed, so it changes even when
                // parsing later throws.
                mPageCount = JsonApp.getInt(json, "PageCount");
                JSONArray json_array_comments = JsonApp.getArray(json, "Comments");
                // Comments are parsed on the callback thread and handed to the adapter on the UI
                // thread, together with the notify.
                final ArrayList<CommentBean> comments = new ArrayList<>();
                for(int i = 0; i < json_array_comments.length(); i++)
                {
                    JSONObject json_comment = json_array_comments.getJSONObject(i);
                    comments.add(CommentBean.fromJson(json_comment));
                }

                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The first page replaces the list; later pages append.
                        if(mPageNo == 1)
                        {
                            mAdapter.clearItems();
                        }
                        for(CommentBean comment : comments)
                        {
                            mAdapter.addItem(comment);
                        }
                        // For example, with 15 rows listed and a second page of 15, itemCounts is
                        // 30 and the insert covers positions 15 to 29.
                        final int itemCounts = mAdapter.getItemCount();
                        if(mPageNo > 1)
                        {
                            // The new page's rows are inserted after the rows already listed.
                            mAdapter.notifyItemRangeInserted(itemCounts - comments.size(), comments.size());
                            mRefreshLayout.loadMoreFinish(true);
                        }
                        else
                        {
                            mAdapter.notifyDataSetChanged();
                            mRefreshLayout.refreshFinish(true);
                        }

                        // The empty-state text follows the total row count, not the size of this
                        // page.
                        if(itemCounts <= 0)
                        {
                            mNoContent.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            mNoContent.setVisibility(View.GONE);
                        }
                    }
                });
            }
            catch(Exception e)
            {
                LogUtils.ep(TAG, e);
                // A detached fragment has no activity; the exception is dropped as in onFailure.
                try
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A first page that cannot be read empties the list; a later page is
                            // handled as onFailure handles a failed load-more.
                            if(mPageNo == 1)
                            {
                                mAdapter.clearItems();
                                mAdapter.notifyDataSetChanged();
                                mRefreshLayout.refreshFinish(false);
                                mNoContent.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mPageNo--;
                                mRefreshLayout.loadMoreFinish(false);
                            }
                        }
                    });
                }
                catch(Exception e1)
                {
                }
            }
        }
    }
}
