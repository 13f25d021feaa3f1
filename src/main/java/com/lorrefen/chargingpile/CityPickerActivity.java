/*
 * Lets the user pick the current city or district and reports the choice to the rest of the app.
 * An IndexableLayout lists every city by index letter, with four header grids above it: hot
 * cities, history, located city and districts of the current city. Each grid is a GridCityAdapter
 * whose BindCallback supplies its names on every bind. A choice updates CitiesApp, posts a
 * CityChangeEvent on EventBus and closes the screen; all choices except a district are also
 * recorded in history. Typing in the SearchView shows CitySearchFragment over the list while the
 * cleaned query is non-empty.
 */
package com.lorrefen.chargingpile;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrefen.chargingpile.data.CitiesApp;
import com.lorrefen.chargingpile.data.CityEntity;
import com.lorrefen.chargingpile.database.CityHistoryHelper;
import com.lorrefen.chargingpile.fragment.CitySearchFragment;
import com.lorrefen.chargingpile.widget.GridButtonAdapter;
import com.lorrefen.chargingpile.widget.QGridView;
import com.lorrefen.utils.debug.LogUtils;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.indexablerv.IndexableAdapter;
import me.yokeyword.indexablerv.IndexableHeaderAdapter;
import me.yokeyword.indexablerv.IndexableLayout;

import org.greenrobot.eventbus.EventBus;

public class CityPickerActivity extends BaseActivity {
    private final static String TAG = "CityPickerActivity";
    private SearchView mSearchView;
    private CitySearchFragment mCitySearchFragment;
    private IndexableLayout mIndexableCityLayout;
    private GridCityAdapter mHotCitiesAdapter = null;
    private GridCityAdapter mDistrictsAdapter = null;
    private ArrayList<String> mCurrentDistricts = null;
    private GridCityAdapter mHistoryAdapter = null;
    private CityHistoryHelper mHistoryDBHelper;

    /**
     * Each header grid passes one of these as its item view type, so the values must stay distinct
     * from one another.
     */
    class ViewType {
        final static int HOT_CITY = 1;
        final static int HISTORY = 2;
        final static int LOCATION = 3;
        final static int DISTRICT = 4;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_city_picker);

        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);

        // Must run before initView, which reads the all-cities, hot-cities and district lists from
        // CitiesApp.
        CitiesApp.loadCitiesData(this);
        // Created before initView because the history grid's callback and the click handlers use
        // it.
        mHistoryDBHelper = new CityHistoryHelper(this);

        initView();
        // Runs after initView, which assigns mSearchView and mCitySearchFragment.
        initSearch();
    }

    private void initView(){
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });

        mSearchView = (SearchView)findViewById(R.id.sv_search_city);

        SpannableStringBuilder hint = new SpannableStringBuilder();
        hint.append(getResources().getText(R.string.search_box_hint));
        // AbsoluteSizeSpan takes pixels by default, so the hint is drawn at the pixel size of the
        // 13dp dimension.
        AbsoluteSizeSpan absp = new AbsoluteSizeSpan(
                getResources().getDimensionPixelSize(R.dimen.dp_13));
        hint.setSpan(absp, 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mSearchView.setQueryHint(hint);
        TextView txt = (TextView)mSearchView.findViewById(
                androidx.appcompat.R.id.search_src_text);
        // Typed text uses the same dimension in pixels, so it matches the hint size.
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.dp_13));

        mCitySearchFragment = (CitySearchFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_search);
        // The search fragment gets both cities and districts as the data it searches.
        mCitySearchFragment.bindData(CitiesApp.getAllCitiesAndDistricts(), this);

        mIndexableCityLayout = (IndexableLayout)findViewById(R.id.idl_city_picker);

        mIndexableCityLayout.setLayoutManager(new LinearLayoutManager(this));
        CityIndexableAdapter adapter = new CityIndexableAdapter(this);
        mIndexableCityLayout.setAdapter(adapter);
        adapter.setOnItemContentClickListener(new IndexableAdapter.OnItemContentClickListener<CityEntity>() {
            @Override public void onItemClick(View v, int originalPosition,
                                              int currentPosition, CityEntity city) {
                try {
                    // The one-argument setCurrent is used here; history then stores the name as
                    // CitiesApp resolves it, not the raw entity name.
                    CitiesApp.setCurrent(city.getName());
                    mHistoryDBHelper.add(CitiesApp.getCurrentCity());

                    // 抛一个刷新事件
                    EventBus.getDefault().post(
                            new CityPickerActivity.CityChangeEvent(CitiesApp.getCurrent()));
                    finish();
                } catch (Exception e) {
                    // On any failure the error is logged and the screen stays open, since finish()
                    // is skipped.
                    LogUtils.ep(TAG, e);
                }
            }
        });
        List<CityEntity> list = CitiesApp.getAllCities();
        // Data is set after the click listener, so rows are clickable as soon as they appear.
        adapter.setDatas(list);

        // The hot-cities grid copies CitiesApp.getHotCities() in order, and -1 means it has no
        // custom header view.
        mHotCitiesAdapter = new GridCityAdapter(
                this,
                "热门",
                "热门城市",
                new GridCityAdapter.BindCallback() {
                    @Override public String getCustomHeader() {
                        return null;
                    }
                    @Override public void getCities(ArrayList<String> cities) {
                        cities.addAll(CitiesApp.getHotCities());
                    }
                    @Override
                    public void beforeAddAdapter(ArrayList<String> cities,
                                                 GridButtonAdapter adapter) {}
                    @Override
                    public void afterAddAdapter(ArrayList<String> cities,
                                                GridButtonAdapter adapter) {}
                },
                ViewType.HOT_CITY,
                R.layout.item_cities_col_4,
                R.layout.item_cities_item_city,
                R.id.gv_cities,
                R.id.tv_city_name_in_bound,
                R.id.tv_city_name_in_bound,
                -1,
                new GridButtonAdapter.SelectItemClick() {
                    @Override public void selectItemClick(View view) {
                        try {
                            // The tag stored under this id is the cell's index. It maps straight
                            // into getHotCities() because getCities copied that list in the same
                            // order.
                            int position = (int)view.getTag(R.id.tv_city_name_in_bound);
                            String city = CitiesApp.getHotCities().get(position);
                            mHistoryDBHelper.add(city);

                            // Passing a null district selects the whole city.
                            CitiesApp.setCurrent(city, null);

                            // 抛一个刷新事件
                            EventBus.getDefault().post(
                                    new CityPickerActivity.CityChangeEvent(CitiesApp.getCurrent()));
                            finish();
                        } catch (Exception e) {
                            LogUtils.ep(TAG, e);
                        }
                    }
        });
        mIndexableCityLayout.addHeaderAdapter(mHotCitiesAdapter);

        mHistoryAdapter = new GridCityAdapter(
                this,
                "历史",
                "历史记录",
                new GridCityAdapter.BindCallback() {
            @Override public String getCustomHeader() {
                return null;
            }
            @Override public void getCities(ArrayList<String> cities) {
                // Removes duplicates and keeps at most 8 names, in query order. For example, [A,
                // B, A, C] becomes [A, B, C]. mCities is cleared before this call, so contains()
                // only finds names added earlier in this loop.
                List<String> list = mHistoryDBHelper.query();
                int count = 0;
                // 保留8个
                for (int i = 0; i < list.size() && count < 8; ++i) {
                    if (!cities.contains(list.get(i))) {
                        cities.add(list.get(i));
                        count++;
                    }
                }
            }
            @Override
            public void beforeAddAdapter(ArrayList<String> cities,
                                         GridButtonAdapter adapter) {}
            @Override
            public void afterAddAdapter(ArrayList<String> cities,
                                        GridButtonAdapter adapter) {}
        },
        ViewType.HISTORY,
                R.layout.item_cities_col_4,
                R.layout.item_cities_item_city,
                R.id.gv_cities,
                R.id.tv_city_name_in_bound,
                R.id.tv_city_name_in_bound,
                -1,
                new GridButtonAdapter.SelectItemClick() {
                    @Override public void selectItemClick(View view) {
                        try {
                            int position = (int)view.getTag(R.id.tv_city_name_in_bound);
                            // Reads the name from the adapter, not from the query, because the
                            // deduplicated list can have different indexes than the raw history.
                            String city = mHistoryAdapter.getCityName(position);
                            mHistoryDBHelper.add(city);

                            CitiesApp.setCurrent(city, null);

                            // 抛一个刷新事件
                            EventBus.getDefault().post(
                                    new CityPickerActivity.CityChangeEvent(CitiesApp.getCurrent()));
                            finish();
                        } catch (Exception e) {
                            LogUtils.ep(TAG, e);
                        }
                    }
        });
        mIndexableCityLayout.addHeaderAdapter(mHistoryAdapter);

        // The location grid uses three columns and its own cell layout. It keeps no field because
        // nothing refers to it later.
        mIndexableCityLayout.addHeaderAdapter(new GridCityAdapter(
                this,
                "定位",
                "当前定位",
                new GridCityAdapter.BindCallback() {
               @Override public String getCustomHeader() {
                   return null;
               }
               @Override public void getCities(ArrayList<String> cities) {
                   String city = CitiesApp.getLocatedCity();
                   // With no located city an empty name is still added, so the grid keeps its
                   // single cell.
                   cities.add((city != null) ? city : "");
               }
               @Override
               public void beforeAddAdapter(ArrayList<String> cities,
                                            GridButtonAdapter adapter) {}
               @Override
               public void afterAddAdapter(ArrayList<String> cities,
                                           GridButtonAdapter adapter) {}
           },
                ViewType.LOCATION,
                R.layout.item_cities_col_3,
                R.layout.item_cities_item_location_city,
                R.id.gv_cities,
                R.id.ll_city_name_with_bound,
                R.id.tv_city_name_in_bound,
                -1,
                new GridButtonAdapter.SelectItemClick() {
            @Override public void selectItemClick(View view) {
                // Taps are ignored until a located city exists.
                if (CitiesApp.getLocatedCity() != null) {
                    try {
                        String city = CitiesApp.getLocatedCity();
                        mHistoryDBHelper.add(city);

                        // The city is switched through changeToLocated. The event is posted with a
                        // null keyword, so subscribers must accept null.
                        CitiesApp.changeToLocated();

                        // 抛一个刷新事件
                        EventBus.getDefault().post(
                                new CityPickerActivity.CityChangeEvent(null));
                        finish();
                    } catch (Exception e) {
                        LogUtils.ep(TAG, e);
                    }
                }
            }
        }));

        // The districts grid has no title and fills tv_custom_header with
        // CitiesApp.getCurrentHeader().
        mDistrictsAdapter = new GridCityAdapter(
                this,
                "区县",
                null,
                new GridCityAdapter.BindCallback() {
            @Override public String getCustomHeader() {
                return CitiesApp.getCurrentHeader();
            }
            @Override public void getCities(ArrayList<String> cities) {
                // getDistrictsName 会自动添加“全部”
                CitiesApp.getDistrictsName(cities, CitiesApp.getCurrentCity());
                // This is the adapter's own mCities list object, so it stays current when
                // notifyChanged refills it. The click handler maps positions through it.
                mCurrentDistricts = cities;
            }
            @Override
            public void beforeAddAdapter(ArrayList<String> cities,
                                         GridButtonAdapter adapter) {
                // Preselects the current district before the grid receives the adapter, so the
                // first draw already shows it. If the district is not found, nothing is
                // preselected.
                int position = cities.indexOf(CitiesApp.getCurrentDistrictWithAll());
                if (position >= 0) {
                    adapter.setClick(position);
                }
            }
            @Override public void afterAddAdapter(ArrayList<String> cities,
                                                  GridButtonAdapter adapter) {}
        },
                ViewType.DISTRICT,
                R.layout.item_cities_col_3_with_header,
                R.layout.item_cities_item_city,
                R.id.gv_cities,
                R.id.tv_city_name_in_bound,
                R.id.tv_city_name_in_bound,
                R.id.tv_custom_header,
                new GridButtonAdapter.SelectItemClick() {
            @Override public void selectItemClick(View view) {
                try {
                    int position = (int)view.getTag(R.id.tv_city_name_in_bound);
                    // 需要变化当前选中地址
                    String district;
                    // Position 0 is the "all" entry added by getDistrictsName and maps to a null
                    // district. For example, with [all, X, Y], tapping 0 selects the whole city
                    // and tapping 2 selects Y.
                    if (position > 0)  {
                        district = mCurrentDistricts.get(position);
                    } else {
                        district = null;
                    }
                    // Only the district changes, the city stays the same, and district choices are
                    // not added to history.
                    CitiesApp.setCurrent(CitiesApp.getCurrentCity(), district);

                    // 抛一个刷新事件
                    EventBus.getDefault().post(
                            new CityPickerActivity.CityChangeEvent(CitiesApp.getCurrent()));
                    finish();
                } catch (Exception e) {
                    LogUtils.ep(TAG, e);
                }
            }
        });
        mIndexableCityLayout.addHeaderAdapter(mDistrictsAdapter);
    }

    private void initSearch() {
        // 取消城市搜索结果
        getSupportFragmentManager().beginTransaction().hide(mCitySearchFragment).commit();

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String keyWord) {
                keyWord = keyWord.trim();
                // Only ASCII spaces are removed. For example, " a b " becomes "ab".
                keyWord = keyWord.replaceAll(" ", "");
                if (keyWord.trim().length() > 0) {
                    // The isHidden checks keep the code from committing a show or hide that would
                    // change nothing.
                    if (mCitySearchFragment.isHidden()) {
                        getSupportFragmentManager().beginTransaction()
                                .show(mCitySearchFragment).commit();
                    }
                } else {
                    if (!mCitySearchFragment.isHidden()) {
                        getSupportFragmentManager().beginTransaction()
                                .hide(mCitySearchFragment).commit();
                    }
                }
                // The query is bound even when it is empty, after the visibility has been settled.
                mCitySearchFragment.bindQueryText(keyWord);
                // Returning false leaves SearchView's default handling in place.
                return false;
            }
        });
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Clears CitiesApp's notifiable registrations when the screen is destroyed.
        CitiesApp.clearAllNotifiable();
        mDistrictsAdapter = null;
    }

    /**
     * Carries CitiesApp.getCurrent() after a city or district choice, or null when the located
     * city was chosen.
     */
    public class CityChangeEvent {
        private String keyword;

        public CityChangeEvent(String key) {
            keyword = key;
        }
        public String getKeyword() {
            return keyword;
        }
    }

    /**
     * Fills one header section of IndexableLayout. Its data is the one-element BLOCK list, so the
     * section always has exactly one content row, and that row holds a QGridView. On every bind,
     * the callback refills mCities and a new GridButtonAdapter is built over that list.
     */
    static class GridCityAdapter extends IndexableHeaderAdapter<String>
            implements CitiesApp.Notifiable {
        private Context mContext = null;
        private int mViewType = -1;
        private BindCallback mCallback = null;
        private int mLayoutGridResource = -1;
        private int mLayoutGridItemResource = -1;
        private int mIDGridResource = -1;
        private int mIDGridItemResource = -1;
        private int mIDGridItemNameResource = -1;
        private int mIDCustomHeaderResource = -1;
        private GridButtonAdapter.SelectItemClick mClickHandler = null;
        private ArrayList<String> mCities = new ArrayList<>();
        /**
         * The single element exists only to produce one row; onBindContentViewHolder never reads
         * its value.
         */
        private static ArrayList<String> BLOCK = new ArrayList<>();
        static {
            BLOCK.add("");
        }
        private GridButtonAdapter mViewAdapter;
        /**
         * Call order on each bind: getCities, beforeAddAdapter, the grid receives the adapter,
         * afterAddAdapter, then getCustomHeader.
         */
        public interface BindCallback {
            String getCustomHeader();
            void getCities(ArrayList<String> cities);
            void beforeAddAdapter(ArrayList<String> cities, GridButtonAdapter adapter);
            void afterAddAdapter(ArrayList<String> cities, GridButtonAdapter adapter);
        }

        GridCityAdapter(Context context, String index, String title,
                        BindCallback callback, int viewType,
                        int layoutGridResource, int layoutGridItemResource,
                        int idGridResource, int idGridItemResource, int idGridItemNameResource,
                        int idCustomHeaderResource,
                        GridButtonAdapter.SelectItemClick clickHandler) {
            // index and title go to the header adapter, which uses them for the index bar and
            // section title.
            super(index, title, BLOCK);
            mContext = context;
            mCallback = callback;
            mViewType = viewType;
            mLayoutGridResource = layoutGridResource;
            mLayoutGridItemResource = layoutGridItemResource;
            mIDGridResource = idGridResource;
            mIDGridItemResource = idGridItemResource;
            mIDGridItemNameResource = idGridItemNameResource;
            mClickHandler = clickHandler;
            // A value of -1 for idCustomHeaderResource means the layout has no custom header, and
            // the ViewHolder skips the lookup.
            mIDCustomHeaderResource = idCustomHeaderResource;
        }
        @Override
        public int getItemViewType() {
            return mViewType;
        }

        /**
         * Holds the most recently created holder, so notifyChanged can write the header text
         * outside a bind.
         */
        private ViewHolder mViewHolder = null;
        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(mContext).inflate(mLayoutGridResource, parent, false);
            mViewHolder = new ViewHolder(view, mIDGridResource, mIDCustomHeaderResource);
            return mViewHolder;
        }

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder holder, String block) {
            if (mCallback != null) {
                ViewHolder viewHolder = (ViewHolder)holder;
                // Cleared and refilled on every bind, so the grid reflects CitiesApp's state at
                // that moment, for example new history entries. The same list object is handed to
                // GridButtonAdapter.
                mCities.clear();
                mCallback.getCities(mCities);
                mViewAdapter = new GridButtonAdapter(
                        mContext,
                        mCities,
                        mLayoutGridItemResource,
                        mIDGridItemResource,
                        mIDGridItemNameResource,
                        mClickHandler);
                mCallback.beforeAddAdapter(mCities, mViewAdapter);
                viewHolder.gvCities.setAdapter(mViewAdapter);
                mCallback.afterAddAdapter(mCities, mViewAdapter);
                // 设置当前
                String header = mCallback.getCustomHeader();
                // Of the callbacks built in this activity, only the districts one can return a
                // non-null header.
                if (mIDGridItemNameResource > 0 && header != null) {
                    viewHolder.tvCustomHeader.setText(header);
                }
            }
        }

        public String getCityName(int position) {
            if (mCities != null) {
                // Returns names in grid order. An index out of range throws, which the click
                // handlers catch and log.
                return mCities.get(position);
            } else {
                return null;
            }
        }

        /**
         * Marks a cell as selected and redraws the grid. It does nothing before the first bind has
         * created mViewAdapter.
         */
        public void gridViewClick(int position) {
            if (mViewAdapter != null) {
                mViewAdapter.setClick(position);
                mViewAdapter.notifyDataSetChanged();
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private QGridView gvCities;
            private TextView tvCustomHeader = null;
            ViewHolder(View view, int cities, int customHeader) {
                super(view);
                gvCities = (QGridView) view.findViewById(cities);
                // tvCustomHeader stays null when no header id (> 0) is given.
                if (customHeader > 0) {
                    tvCustomHeader = (TextView)view.findViewById(customHeader);
                }
            }
        }

        @Override
        public void notifyChanged() {
            // Refills the list in place. GridButtonAdapter holds that same list, so
            // notifyDataSetChanged redraws the new names without building a new adapter.
            if (mCities != null && mCallback != null) {
                mCities.clear();
                mCallback.getCities(mCities);
            }
            if (mViewAdapter != null) {
                mViewAdapter.notifyDataSetChanged();
            }
            // 设置当前
            String header = mCallback.getCustomHeader();
            if (mIDGridItemNameResource > 0 && header != null) {
                mViewHolder.tvCustomHeader.setText(header);
            }
        }
    }

    /**
     * Title rows show the index string passed by IndexableAdapter, and content rows show each
     * CityEntity's name.
     */
    class CityIndexableAdapter extends IndexableAdapter<CityEntity> {
        private LayoutInflater mInflater;
        CityIndexableAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        @Override
        public RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent) {
            View view = mInflater.inflate(R.layout.item_index_city_title, parent, false);
            return new TitleViewHolder(view);
        }
        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent) {
            View view = mInflater.inflate(R.layout.item_index_city_name, parent, false);
            return new ContentViewHolder(view);
        }
        @Override
        public void onBindTitleViewHolder(RecyclerView.ViewHolder holder, String s) {
            TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
            titleViewHolder.title.setText(s);
        }
        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder holder, CityEntity city) {
            ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
            contentViewHolder.name.setText(city.getName());
        }
        class ContentViewHolder extends RecyclerView.ViewHolder {
            private TextView name;
            ContentViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.tv_city_name);
            }
        }
        class TitleViewHolder extends RecyclerView.ViewHolder {
            private TextView title;
            TitleViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.tv_city_title);
            }
        }
    }
}
