/*
 * Lists the cities that match a typed keyword and lets the user pick one. The host calls bindData,
 * which needs the view from onCreateView, and then calls bindQueryText on each input; a keyword
 * that arrives before bindData is saved and filtered once data is bound. A city matches when its
 * pinyin starts with the keyword or its name contains it, and the matched part of the name is
 * drawn in green. Tapping a row sets the current city, stores it in the history table, posts a
 * CityChangeEvent and finishes the activity. onDestroy closes the table connection.
 */
package com.lorrefen.chargingpile.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.lorrefen.chargingpile.CityPickerActivity;
import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.data.CitiesApp;
import com.lorrefen.chargingpile.data.CityEntity;
import com.lorrefen.chargingpile.database.CityHistoryHelper;
import com.lorrefen.utils.debug.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 根据输入关键字搜索到的城市列表Fragment
 */

public class CitySearchFragment extends Fragment{

    private static final String TAG = "CitySearchFragment";

    /**
     * All cities; null until bindData runs, which bindQueryText checks to choose between filtering
     * now and saving the keyword for later.
     */
    private List<CityEntity> mData;
    private RecyclerView mRvResultList;
    private CityHistoryHelper mHistoryDBHelper;
    private TextView mTvNoResult;
    private String mQueryText;

    private SearchAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_city_search, container, false);
        mRvResultList = (RecyclerView) view.findViewById(R.id.rv_search_result);
        mTvNoResult = (TextView) view.findViewById(R.id.tv_search_no_result);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper exists only once bindData has run.
        if (mHistoryDBHelper != null) {
            mHistoryDBHelper.closeDB();
        }
    }

    public void bindData(List<CityEntity> data, Context context){
        mData = data;
        mAdapter = new SearchAdapter();
        mRvResultList.setLayoutManager(new LinearLayoutManager(context));
        mRvResultList.setHasFixedSize(true);
        mRvResultList.setAdapter(mAdapter);
        // Applies a keyword typed before the data arrived; the adapter already holds every city,
        // so the full list shows until the filter publishes.
        if (mQueryText != null){
            mAdapter.getFilter().filter(mQueryText);
        }
        mHistoryDBHelper = new CityHistoryHelper(context);
    }

    //外界SearchView输入时调用
    public void bindQueryText(String queryText){
        // Trimming and lowercasing turn "  BeiJing " into "beijing", the form the lowercased
        // pinyin is compared with; a null argument throws here.
        queryText = queryText.trim();//去除两边空格
        if (mData == null){
            mQueryText = queryText.toLowerCase();
        }else{
            // Filter runs performFiltering on a worker thread and publishResults on the UI thread,
            // so the list changes after this call returns, not during it.
            mAdapter.getFilter().filter(queryText.toLowerCase());
        }
    }

    private class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.VH> implements Filterable {

        private List<CityEntity> mItems = new ArrayList<>();
        private String mConstraint = "";//保存最后一次搜索中的关键字（toLowerCase），用以在RecyclerView中显示时高亮

        /**
         * Copies mData, so the adapter must be built after mData is set, as bindData does.
         */
        public SearchAdapter() {
            mItems.clear();
            mItems.addAll(mData);
        }

        @Override
        public SearchAdapter.VH onCreateViewHolder(ViewGroup parent, int viewType) {
            final VH holder = new VH(LayoutInflater.from(getActivity())
                    .inflate(R.layout.item_search_city, parent, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not bind time, so it stays correct after
                    // the list is filtered again; a row tapped while the list changes has none.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    CitiesApp.setCurrent(mItems.get(position).getName());
                    mHistoryDBHelper.add(CitiesApp.getCurrentCity());
                    // The host must be a CityPickerActivity: CityChangeEvent is an inner class, so
                    // an activity instance is needed to create it, and the cast throws otherwise.
                    EventBus.getDefault().post(((CityPickerActivity) getActivity())
                            .new CityChangeEvent(CitiesApp.getCurrent()));
                    try {
                        // A failure to finish is only logged, and the event has already been
                        // posted by then.
                        getActivity().finish();
                    }catch (Exception ex){
                        LogUtils.ep(TAG,ex);
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            String text;
            //特殊处理没有找到城市时的文字
            if (mItems.get(position).getName().equals("none")){
                text = "没有搜索到相关的内容";
            }else {
                text = mItems.get(position).getName();
            }
            //高亮显示关键字
            if (text.contains(mConstraint)){
                // Only the first occurrence is wrapped: for the name 广州 and the keyword 广, start
                // is empty and end is 州. With the initial empty keyword, substringBefore gives an
                // empty string and substringAfter gives the whole name, so the name shows after an
                // empty font tag. A pinyin-only match such as bj for 北京 is not contained in the
                // name and shows as plain text.
                String start = StringUtils.substringBefore(text, mConstraint);
                String end = StringUtils.substringAfter(text, mConstraint);
                String highLight = "<font color='#259B24'>" + mConstraint + "</font>";
                String result = start + highLight + end;
                holder.tvName.setText(Html.fromHtml(result));
            }else{
                holder.tvName.setText(text);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    //以中文名与拼音前缀判断
                    ArrayList<CityEntity> fileredList = new ArrayList<>();
                    for (CityEntity city : mData){

                        String cityName = city.getName();

                        // The empty separator joins the syllables, and lowercasing lets them match
                        // the lowercased keyword; for example 北京 becomes beijing, so bei or beij
                        // match but jing does not.
                        String pinYin = Pinyin.toPinyin(cityName, "").toLowerCase();

                        // An empty keyword matches every city, since every string starts with it.
                        if (pinYin.startsWith(constraint.toString()) ||
                            cityName.contains(constraint)){
                            fileredList.add(city);
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.count = fileredList.size();
                    filterResults.values = fileredList;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, final FilterResults results) {
                    ArrayList<CityEntity> list = (ArrayList<CityEntity>) results.values;
                    // Set here on the UI thread, with the list it highlights.
                    mConstraint = constraint.toString();
                    mItems.clear();
                    mItems.addAll(list);
                    // INVISIBLE hides the label but keeps its layout space.
                    if (results.count == 0){
                        mTvNoResult.setVisibility(View.VISIBLE);
                    }else {
                        mTvNoResult.setVisibility(View.INVISIBLE);
                    }
                    notifyDataSetChanged();
                }
            };
        }

        class VH extends RecyclerView.ViewHolder {

            private TextView tvName;

            public VH(View itemView) {
                super(itemView);
                tvName = (TextView) itemView.findViewById(R.id.tv_search_city_name);
            }
        }
    }
}
