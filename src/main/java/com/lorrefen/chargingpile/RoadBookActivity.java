/*
 * Shows a station's road guide as a vertical list: a text guide fetched from the server, followed
 * by the station's pictures. onCreate resolves the station from the key passed in the intent, sets
 * up the list adapter, and posts the station's operator and station IDs to /road_book with this
 * activity as the callback. On success the list is rebuilt as one text item for SiteGuide plus one
 * image item per picture. On failure only the picture items are appended. The adapter shows the
 * text view, the image view or both for each item, depending on which of its fields is non-null.
 */
package com.lorrefen.chargingpile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.data.StationBeanManager;
import com.lorrefen.utils.evserver.EVClient;
import com.lorrefen.utils.json.JsonApp;

import java.util.ArrayList;

import org.json.JSONObject;

public class RoadBookActivity extends BaseActivity implements EVClient.Response {

    private StationBean mStationBean;
    private RoadBookAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_road_book);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);

        // 处理返回事件。
        ((ImageView)findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // giveMe looks up the bean that the caller stored with StationBeanManager.helpHold under
        // this key. When it returns null, nothing below runs, mAdapter stays null, and both
        // callbacks do nothing.
        mStationBean = StationBeanManager.giveMe(getIntent().getStringExtra("station_bean"));
        if (mStationBean != null) {
            RecyclerView recyclerView = (RecyclerView)findViewById(R.id.rv_road_book_content);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            mAdapter = new RoadBookAdapter(this);
            recyclerView.setAdapter(mAdapter);

            // The request is only sent once a bean has resolved, so both callbacks can read
            // mStationBean's pictures without a null check.
            EVClient.api("/road_book")
                    .addJsonParam("OperatorID", mStationBean.getOperatorID())
                    .addJsonParam("StationID", mStationBean.getStationID())
                    .post().call(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFailure(String url, String err) {
        if (mAdapter != null) {
            // The callback may run off the main thread, so the list is changed and the
            // RecyclerView notified on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for(String pic: mStationBean.getPictures()) {
                        mAdapter.addItem(new StationBean.RoadBookItem(null, pic));
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onSuccess(String url, Object response) {
        if (mAdapter != null) {
            // The response is treated as a JSON object, and its SiteGuide field becomes the text
            // of the first list row.
            JSONObject res = (JSONObject)response;
            String desc = JsonApp.getString(res, "SiteGuide");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing first makes the list exactly [guide, picture 1, picture 2, …]; for
                    // example, a station with three pictures ends up with four rows.
                    mAdapter.clearItems();
                    mAdapter.addItem(new StationBean.RoadBookItem(desc, null));
                    for(String pic: mStationBean.getPictures()) {
                        mAdapter.addItem(new StationBean.RoadBookItem(null, pic));
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Holds the road book rows; each RoadBookItem carries either a description or an image
     * address, and the other field is null.
     */
    class RoadBookAdapter extends RecyclerView.Adapter<RoadBookAdapter.RoadBookViewHolder> {
        private ArrayList<StationBean.RoadBookItem> mRoadBook = new ArrayList<>();
        private Context mContext;

        public RoadBookAdapter(Context context) {
            mContext = context;
        }

        void clearItems() {
            mRoadBook.clear();
        }
        void addItem(StationBean.RoadBookItem item) {
            mRoadBook.add(item);
        }

        @Override
        public RoadBookViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_road_book, viewGroup, false);
            return new RoadBookViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RoadBookViewHolder recentSearchViewHolder, int i) {
            // Holders are recycled, so visibility is set in both branches; otherwise a picture row
            // reusing the guide row's holder would keep showing stale text.
            String desc = mRoadBook.get(i).getDesc();
            String image = mRoadBook.get(i).getImage();

            if (desc == null) {
                recentSearchViewHolder.desc.setVisibility(View.GONE);
            } else {
                recentSearchViewHolder.desc.setVisibility(View.VISIBLE);
                recentSearchViewHolder.desc.setText(desc);
            }

            if (image == null) {
                recentSearchViewHolder.image.setVisibility(View.GONE);
            } else {
                recentSearchViewHolder.image.setVisibility(View.VISIBLE);
                try {
                    // Glide loads the image address scaled to fit the view and shows pile_gray if
                    // loading fails.
                    Glide.with(mContext).load(image).fitCenter().error(R.drawable.pile_gray).into(recentSearchViewHolder.image);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public int getItemCount() {
            return mRoadBook.size();
        }

        class RoadBookViewHolder extends RecyclerView.ViewHolder {
            TextView desc;
            ImageView image;
            public RoadBookViewHolder(View itemView) {
                super(itemView);
                desc = itemView.findViewById(R.id.tv_book_desc);
                image = itemView.findViewById(R.id.iv_book_image);
            }
        }
    }
}
