/*
 * Shows a map of charging stations around the user or a chosen point, fetches them from the server
 * with the current filters, and draws each returned station as a marker with a custom info window.
 * The fragment is the map's location source: the location manager's first good fix is stored in
 * UserBean, further updates stop, and later searches and "my position" moves read that stored
 * point. Filter choices live in the static ALL_FILTERS list, whose entries keep a temporary
 * selection edited by the drop-down UI and a committed one read by searchNearby and saved to
 * SharedPreferences. Each search posts its request with StationBeanManager's instance as the
 * callback; the fragment redraws markers when an UpdateEvent arrives over EventBus. Tapping an
 * info window slides the host's details view up and tapping the map slides it away.
 */
package com.lorrefen.chargingpile.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.object.param.DistrictSearchParam;
import com.tencent.lbssearch.object.result.DistrictResultObject;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.tools.net.http.HttpResponseListener;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdate;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.LocationSource;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.UiSettings;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle;
import com.lorrefen.chargingpile.BaseActivity;
import com.lorrefen.chargingpile.CityPickerActivity;
import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.SearchActivity;
import com.lorrefen.chargingpile.StationDetailsActivity;
import com.lorrefen.chargingpile.data.CitiesApp;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.data.StationBeanManager;
import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.chargingpile.widget.ButtonGroupDropDown;
import com.lorrefen.chargingpile.widget.FilterButton;
import com.lorrefen.chargingpile.widget.GridButtonAdapter;
import com.lorrefen.chargingpile.widget.MapInfoWindow;
import com.lorrefen.chargingpile.widget.QGridView;
import com.lorrefen.chargingpile.widget.ToastCenter;
import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.evserver.EVClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The map drives activate and deactivate through LocationSource, and the location manager calls
 * back through TencentLocationListener, so this one object connects the two.
 */
public class MapFragment extends Fragment implements TencentLocationListener, LocationSource {

    private static final String TAG = "MapFragment";

    /**
     * Assigned in onCreateView before initMap runs; the lifecycle methods at the end of the class
     * call it without a null check, so they rely on the view having been created.
     */
    private MapView mMapview = null;
    /**
     * Given by the map in activate and cleared in deactivate; onLocationChanged forwards a fix
     * only while this is set.
     */
    private LocationSource.OnLocationChangedListener mOnLocationChangedListener;
    private TencentLocationManager mLocationManager;
    private TencentLocationRequest mLocationRequest;
    private TextView mTvCityName = null;
    private TextView mTvDistrictName = null;
    /**
     * The window currently drawn as selected, so it can be unselected when another window is
     * picked or the selection is dropped; getInfoWindow also sets it when a marker's station is
     * tagged as selected.
     */
    private MapInfoWindow mLastSelectedMapInfoWindow = null;
    /**
     * Read from the dp_220 dimension in onCreateView; the details view is moved down by this much
     * to hide it and back to 0 to show it.
     */
    private float mDetailsViewHeight = 0;
    /**
     * Search radius in metres, always derived as DISTANCE_ITEMS_VALUE[mRangeIndex]; for index 2 it
     * is 10000, and the no-result toast shows 10000 / 1000 = 10 km.
     */
    private int mRange;
    /**
     * Labels and metre values are parallel arrays: the index chosen in the distance drop-down
     * selects both, so they must keep the same order and length.
     */
    private static final String[] DISTANCE_ITEMS = {"2km", "5km", "10km", "20km", "50km"};
    private static final int[] DISTANCE_ITEMS_VALUE = {2000, 5000, 10000, 20000, 50000};
    /**
     * Positions in DISTANCE_ITEMS, matching the label order above.
     */
    private static final int DISTANCE_ITEM_2K = 0;
    private static final int DISTANCE_ITEM_5K = 1;
    private static final int DISTANCE_ITEM_10K = 2;
    private static final int DISTANCE_ITEM_20K = 3;
    private static final int DISTANCE_ITEM_50K = 4;
    /**
     * Starts at index 0, so a fresh fragment searches within 2000 m until a saved or new choice
     * replaces it.
     */
    private int mRangeIndex = DISTANCE_ITEM_2K;
    /**
     * The chosen index is sent as ParkFee index + 1, so the third label goes to the server as 3.
     */
    private static final String[] PARKING_FEE_ITEMS = {"免费停车", "限时免费停车", "停车收费"};
    /**
     * Each FILTER_ID is a position in ALL_FILTERS and must follow the order of the adds in the
     * static block; the smart-select dismiss loop also treats array slot i as filter i.
     */
    private static final int FILTER_ID_DISTANCE = 0;
    private static final int FILTER_ID_PARKING_FEE = 1;
    private static final int FILTER_ID_CHARGING_TYPE = 2;
    private static final int FILTER_ID_STATION_TYPE = 3;
    private static final int FILTER_ID_STATION_STATUS = 4;
    private static final int FILTER_ID_POWER = 5;
    private static final int FILTER_ID_PLACE = 6;
    private static final int FILTER_ID_FACILITY = 7;
    private static final int FILTER_ID_OPERATOR = 8;
    /**
     * -1 means no parking-fee filter; searchNearby adds the ParkFee parameter only for values of 0
     * or more.
     */
    private int mParkingFeeIndex = -1;
    private static final String[] CHARGING_TYPE_ITEMS = {"直流快充", "交流快充", "交流慢充"};
    /**
     * Same -1 rule as the parking fee; a chosen index is sent as ChargingType index + 1.
     */
    private int mChargingTypeIndex = -1;

    private static final String[] STATION_TYPES = {"公共", "个人", "公交专用", "环卫专用", "物流专用", "出租专用", "其他"};
    /**
     * Server codes parallel to STATION_TYPES; getResultsValue maps selected indices through it, so
     * selecting labels 0 and 2 sends [1, 100].
     */
    private static final int[] STATION_TYPES_VALUE = {1, 50, 100, 101, 102, 103, 255};

    private static final String[] STATION_STATUS = {"未知", "建设中", "关闭下线", "维护中", "正常使用"};
    /**
     * Parallel to STATION_STATUS in the same way; selecting index 4 sends 50.
     */
    private static final int[] STATION_STATUS_VALUE = {0, 1, 5, 6, 50};

    /**
     * Starting labels only; setStationFiltersView swaps them for
     * StationBeanManager.getPowerValuesString() each time the filter drop-down opens.
     */
    private static final String[] POWER_VALUES = {"7kw", "15kw", "30kw", "45kw", "60kw", "90kw", "120kw", "150kw", "180kw", "360kw"};

    private static final String[] PLACES = {"居民区", "公共机构", "企事业单位", "写字楼", "工业园区", "交流枢纽", "大型文体设施", "城市绿地", "大型建筑配建停车场", "路边停车位", "城际高速服务区", "其他"};
    /**
     * Parallel codes for PLACES, sent as the Construction parameter; the last label maps to 255,
     * not 12.
     */
    private static final int[] PLACES_VALUE = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 255};

    private static final String[] FACILITIES = {"商场", "厕所", "加油站", "饭店", "酒店"};

    /**
     * Starting labels; replaced with StationBeanManager.getOperatorsName() when the filter
     * drop-down is built.
     */
    private static final String[] OPERATORS = {"特来电", "国家电网", "供电公司", "易事特集团", "淦龙旅游集团", "华天湘江酒店"};

    /**
     * Static, so selections outlive any one fragment instance and are shared by all of them. The
     * list order sets both the rows of the filter RecyclerView and the FILTER_ID positions used to
     * read results.
     */
    private static ArrayList<FilterData> ALL_FILTERS = new ArrayList<>();
    static {
        // Distance: five columns, one choice, radio mode, so clear() resets it to index 0 (2km)
        // rather than leaving it empty.
        ALL_FILTERS.add(new FilterData(
                R.layout.item_station_filter_grid_view, "距离", DISTANCE_ITEMS, 5, 1, true));

        // Single choice without radio mode, so it can be empty; because maxSelect is 1,
        // isChanged() stays false and this row alone never highlights the smart-select button.
        ALL_FILTERS.add(new FilterData(
                R.layout.item_station_filter_grid_view, "停车费", PARKING_FEE_ITEMS, 3, 1, false));

        ALL_FILTERS.add(new FilterData(
                R.layout.item_station_filter_grid_view, "充电方式", CHARGING_TYPE_ITEMS, 3, 1, false));

        // The cap is one more than the item count, so every item can be selected at once; rows
        // like this count toward the smart-select highlight once anything is picked.
        ALL_FILTERS.add(new FilterData(
                R.layout.item_station_filter_grid_view, "站点类型", STATION_TYPES, 3, STATION_TYPES.length+1, false));

        ALL_FILTERS.add(new FilterData(
                R.layout.item_station_filter_grid_view, "站点状态", STATION_STATUS, 3, STATION_STATUS.length+1, false));

        // Five columns; the cap is based on the starting ten labels even though the labels are
        // replaced later.
        ALL_FILTERS.add(new FilterData(
                R.layout.item_station_filter_grid_view, "功率选值", POWER_VALUES, 5, POWER_VALUES.length+1, false));

        // Here the cap equals the number of places, 12.
        ALL_FILTERS.add(new FilterData(
                R.layout.item_station_filter_grid_view, "建设场所", PLACES, 3, PLACES.length, false));

        ALL_FILTERS.add(new FilterData(
                R.layout.item_station_filter_grid_view, "配套设施", FACILITIES, 3, FACILITIES.length+1, false));

        ALL_FILTERS.add(new FilterData(
                R.layout.item_station_filter_grid_view, "充电桩品牌", OPERATORS, 3, OPERATORS.length+1, false));

        // A spacer row with no labels; BlankHolder ignores its data, but the save and load loops
        // still run over it.
        ALL_FILTERS.add(new FilterData(R.layout.item_station_filter_bottom_blank, "", null, 0, 1, false));
    }

    /**
     * The open drop-down, if any; onClick dismisses and drops it before building a new one, so
     * only one is on screen at a time.
     */
    private ButtonGroupDropDown mDropDown = null;

    /**
     * The host activity must implement this; every cast to it sits inside a try, so a host without
     * it just gets no details view behaviour.
     */
    public interface MapContext {
        BaseActivity getActivity();
        void changeDetails(Marker m);
        View getDetailsView();
        void showListFragment();
    }

    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        // Fixes arrive only while the map has activated this source.
        if (mOnLocationChangedListener != null) {
            Location locationToSet = new Location(location.getProvider());
            // On success the fix is stored in UserBean and the located city and district in
            // CitiesApp. On any error the code still continues below and reports UserBean's stored
            // coordinates, so the map gets the last known point.
            if (error == TencentLocation.ERROR_OK) {    // 定位成功
                UserBean.getCurrent().setLat(location.getLatitude());
                UserBean.getCurrent().setLng(location.getLongitude());
                CitiesApp.setLocated(location.getCity(), location.getDistrict());

                locationToSet.setAccuracy(location.getAccuracy());
                locationToSet.setBearing(location.getBearing());

                // Stops updates after the first good fix; later position moves read the stored
                // UserBean values instead of live updates.
                mLocationManager.removeUpdates(this);
            }

            // Coordinates always come from UserBean, which on success was just set from this fix.
            locationToSet.setLatitude(UserBean.getCurrent().getLat());
            locationToSet.setLongitude(UserBean.getCurrent().getLng());

            // Accuracy and bearing are only set on success; a failed fix is forwarded with the
            // stored coordinates and no accuracy or bearing.
            mOnLocationChangedListener.onLocationChanged(locationToSet);
        }
    }

    /**
     * Status changes are ignored.
     */
    @Override
    public void onStatusUpdate(String name, int status, String desc) {
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // 这里启动地图定位
        mOnLocationChangedListener = listener;

        // 注册腾讯定位的监听回调
        int error = mLocationManager.requestLocationUpdates(
                mLocationRequest, this, Looper.getMainLooper());
        // Codes 1 to 3 are reported as short toasts; 0 and any other value show nothing. An
        // exception while showing a toast is swallowed.
        try {
            Activity ctx = getActivity();
            switch (error) {
                case 1: Toast.makeText(ctx, "设备缺少使用腾讯定位服务需要的基本条件", Toast.LENGTH_SHORT).show(); break;
                case 2: Toast.makeText(ctx, "manifest 中配置的 key 不正确", Toast.LENGTH_SHORT).show(); break;
                case 3: Toast.makeText(ctx, "自动加载libtencentloc.so失败", Toast.LENGTH_SHORT).show(); break;
            }
        }
        catch (Exception e) {}
    }

    @Override
    public void deactivate() {
        // After these fields are nulled, another activate would need initMap to create the manager
        // and request again, since activate calls the manager directly.
        mLocationManager.removeUpdates(this);
        mLocationManager = null;
        mLocationRequest = null;
        mOnLocationChangedListener = null;
    }

    /**
     * Each call creates a new fragment and overwrites the static reference. The reference holds
     * the most recently created instance until it is destroyed.
     */
    public static MapFragment getInstance() {
        mInstance = new MapFragment();
        return mInstance;
    }

    /**
     * Written by getInstance and cleared by onDestroy only while it still points at the instance
     * being destroyed.
     */
    private static MapFragment mInstance;

    /**
     * Moves the camera to UserBean's stored position and searches there. Zoom, tilt and bearing
     * are kept from the current camera, except that a zoom below 10 is raised to 17; a camera at
     * zoom 8 ends at 17, one at 14 stays at 14. Does nothing before the map view exists.
     */
    public void flyToMyPosition() {
        if (mMapview != null) {
            TencentMap tencentMap = mMapview.getMap();
            CameraPosition cameraPosition = tencentMap.getCameraPosition();
            float zoom = DEFAULT_ZOOM_LEVEL;
            float tilt = 0f;
            float bearing = 0f;
            if (cameraPosition != null) {
                zoom = cameraPosition.zoom;
                if (zoom < 10.0f) zoom = DEFAULT_ZOOM_LEVEL;
                tilt = cameraPosition.tilt;
                bearing = cameraPosition.bearing;
            }
            // 160 ms animation; the search below starts at once and does not wait for it.
            tencentMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                            new LatLng(UserBean.getCurrent().getLat(), UserBean.getCurrent().getLng()),
                            zoom, tilt, bearing)), 160, null);
            // Searches around the user's stored point, not the screen centre, so it may differ
            // from what searchScreenCenter would use after the animation.
            searchNearby(UserBean.getCurrent().getLat(), UserBean.getCurrent().getLng());
        }
    }

    /**
     * Used for the first camera move, for raising zooms below 10, and as the highest zoom applied
     * when fitting markers in onStationsUpdateEvent.
     */
    private static final float DEFAULT_ZOOM_LEVEL = 17.0f;

    public MapFragment() {
    }

    /**
     * Builds the view, creates a hidden station list child fragment, wires all buttons and the
     * filter drop-downs, registers for events and starts the map, whose first search runs inside
     * initMap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_map, container, false);

        // The distance filter's committed list is set from mRangeIndex here; setTempSelected must
        // come before upSync because upSync copies the temporary list into the committed one.
        mRange = DISTANCE_ITEMS_VALUE[mRangeIndex];
        ALL_FILTERS.get(FILTER_ID_DISTANCE).setTempSelected(mRangeIndex);
        ALL_FILTERS.get(FILTER_ID_DISTANCE).upSync();

        View v_status = content.findViewById(R.id.v_status);
        // Sizes the status bar spacer; a host that is not a BaseActivity skips this silently.
        try {
            BaseActivity activity = (BaseActivity) getActivity();
            activity.setStatusBarColorAndHeight(v_status, true);
        }
        catch (Exception e) {}

        mMapview = (MapView) content.findViewById(R.id.mapview);

        mIvMapListIcon = (ImageView) content.findViewById(R.id.iv_map_list_icon);
        mTvMapListText = (TextView) content.findViewById(R.id.tv_map_list_text);

        // A new list fragment each time the view is created, added hidden; the list button toggles
        // it with show and hide.
        mStationListFragment = new StationListFragment();

        try {
            getChildFragmentManager().beginTransaction().replace(R.id.fg_station_list, mStationListFragment).hide(mStationListFragment).commit();
        }
        catch (Exception e) {}

        mTvCityName = (TextView) content.findViewById(R.id.tv_city_name);
        mTvDistrictName = (TextView) content.findViewById(R.id.tv_district_name);

        // This registration is paired with the unregister in onDestroyView, so a view created
        // again registers once more.
        EventBus.getDefault().register(this);
        // Must follow the mapview lookup, since initMap does nothing while mMapview is null;
        // registration just above comes before it, and initMap's search is what later produces an
        // UpdateEvent.
        initMap();

        try {
            Activity ctx = getActivity();
            // Starts the details view pushed down by its own height so it is off screen until a
            // station is selected.
            mDetailsViewHeight = ctx.getResources().getDimension(R.dimen.dp_220);
            MapContext activity = (MapContext)ctx;
            activity.getDetailsView().setY(mDetailsViewHeight);

            // Relies on selectMapInfoWindow having tagged the details view with the selected
            // Marker, whose own tag is the StationBean set when markers were drawn.
            activity.getDetailsView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Marker m = (Marker)v.getTag();
                    StationBean sb = (StationBean) m.getTag();
                    try {
                        Activity ctx2 = getActivity();
                        Intent it = new Intent(ctx2, StationDetailsActivity.class);
                        // The station is handed to StationBeanManager and only its key travels in
                        // the Intent.
                        StationBeanManager.helpHold(sb);
                        it.putExtra("station_bean", sb.getKey());
                        ctx2.startActivity(it);
                    } catch (Exception e) {
                    }
                }
            });
        }
        catch (Exception e) {}

        content.findViewById(R.id.cl_city_district).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Activity act = getActivity();
                    Intent it = new Intent(act, CityPickerActivity.class);
                    act.startActivity(it);
                } catch (Exception e) {}
            }
        });

        // Switching to the list passes the current radius and drops any map selection, which also
        // hides the details view; mListMode flips only after the transaction succeeds, so a
        // failure leaves the mode and icons as they were.
        content.findViewById(R.id.ll_btn_station_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!mListMode) {
                        mIvMapListIcon.setImageResource(R.drawable.icon_map);
                        mTvMapListText.setText(R.string.btn_title_map);
                        mStationListFragment.setCurrentRange(mRange);
                        getChildFragmentManager().beginTransaction().show(mStationListFragment).commit();
                        selectMapInfoWindow(null);
                    } else {
                        mIvMapListIcon.setImageResource(R.drawable.icon_list);
                        mTvMapListText.setText(R.string.btn_title_station_list);
                        getChildFragmentManager().beginTransaction().hide(mStationListFragment).commit();
                    }
                    mListMode = !mListMode;
                } catch (Exception e) {}
            }
        });

        // The quick distance button: radio mode, a plain button-group drop-down, the labels and
        // the current index as its result tag; mDropDownListener.onClick reads these tags back.
        FilterButton fb_distance = (FilterButton) content.findViewById(R.id.fb_station_distance);
        fb_distance.setOnSelectChange(mDropDownListener);
        fb_distance.setTag(R.id.button_tag_data_type, DROP_DOWN_BUTTON_GROUP);
        fb_distance.setRadioMode(true);
        fb_distance.setTag(R.id.button_tag_data, DISTANCE_ITEMS);
        fb_distance.setTag(R.id.button_tag_result, mRangeIndex);

        FilterButton fb_parking_fee = (FilterButton) content.findViewById(R.id.fb_parking_fee);
        fb_parking_fee.setOnSelectChange(mDropDownListener);
        fb_parking_fee.setTag(R.id.button_tag_data_type, DROP_DOWN_BUTTON_GROUP);
        fb_parking_fee.setTag(R.id.button_tag_data, PARKING_FEE_ITEMS);
        // -1 as the result tag means no choice, matching the -1 meaning of mParkingFeeIndex.
        fb_parking_fee.setTag(R.id.button_tag_result, -1);

        FilterButton fb_charging_type = (FilterButton) content.findViewById(R.id.fb_charging_type);
        fb_charging_type.setOnSelectChange(mDropDownListener);
        fb_charging_type.setTag(R.id.button_tag_data_type, DROP_DOWN_BUTTON_GROUP);
        fb_charging_type.setTag(R.id.button_tag_data, CHARGING_TYPE_ITEMS);
        fb_charging_type.setTag(R.id.button_tag_result, -1);

        // Ten slots, one per ALL_FILTERS entry: slots 0 to 2 hold the quick buttons for
        // FILTER_ID_DISTANCE, FILTER_ID_PARKING_FEE and FILTER_ID_CHARGING_TYPE and the rest are
        // null. The smart-select dismiss loop copies filter i into slot i's button.
        final FilterButton[] smart_filters_related_view = {fb_distance, fb_parking_fee, fb_charging_type, null, null, null, null, null, null, null};

        // The smart-select button opens the full filter list instead of a button group.
        FilterButton fb_smart_select = (FilterButton) content.findViewById(R.id.fb_smart_select);
        fb_smart_select.setOnSelectChange(mDropDownListener);
        fb_smart_select.setTag(R.id.button_tag_data_type, DROP_DOWN_RECYCLER);
        fb_smart_select.setTag(R.id.button_tag_related_data, smart_filters_related_view);

        // Each quick button points back to the smart-select button so that choosing from a quick
        // drop-down can clear the smart-select highlight.
        fb_distance.setTag(R.id.button_tag_related_data, fb_smart_select);
        fb_parking_fee.setTag(R.id.button_tag_related_data, fb_smart_select);
        fb_charging_type.setTag(R.id.button_tag_related_data, fb_smart_select);

        // 定位
        content.findViewById(R.id.iv_btn_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flyToMyPosition();
            }
        });

        // 搜索画面
        content.findViewById(R.id.iv_btn_search_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searches at the current screen centre with the current filters.
                searchScreenCenter();
            }
        });

        content.findViewById(R.id.ll_search_stations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Activity ctx = getActivity();
                    Intent it = new Intent(ctx, SearchActivity.class);
                    ctx.startActivity(it);
                }
                catch (Exception e) {}
            }
        });

        return content;
    }

    /**
     * Holds what ToastHandler needs to show a toast.
     */
    class ToastParam {
        Context context;
        String msg;
    }
    /**
     * Bound to the Looper of the thread that runs the field initializer; each message's obj must
     * be a ToastParam or the cast throws.
     */
    static class ToastHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            ToastParam param = (ToastParam)msg.obj;
            Toast.makeText(param.context, param.msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True while the station list is shown over the map.
     */
    private boolean mListMode = false;
    private StationListFragment mStationListFragment;
    private ImageView mIvMapListIcon;
    private TextView mTvMapListText;

    private Handler mToastHandler = new ToastHandler();

    /**
     * Fills a freshly shown smart-select drop-down. Power and operator labels are replaced from
     * StationBeanManager first, then every filter's committed list is reloaded from preferences,
     * then the adapter binds rows, and each bind copies committed into temporary. OK commits
     * temporary lists and submits; clear empties both lists at once.
     */
    private void setStationFiltersView(View content) {
        try {
            final Activity activity = getActivity();

            RecyclerView rvFilters = (RecyclerView) content.findViewById(R.id.rv_station_filters);
            LinearLayoutManager llManager = new LinearLayoutManager(activity);
            llManager.setOrientation(LinearLayoutManager.VERTICAL);
            rvFilters.setLayoutManager(llManager);

            // Saved selections are plain indices, so they keep pointing at the same positions in
            // the new label arrays.
            ALL_FILTERS.get(FILTER_ID_POWER).replaceData(StationBeanManager.getPowerValuesString());
            ALL_FILTERS.get(FILTER_ID_OPERATOR).replaceData(StationBeanManager.getOperatorsName());

            // A failure while loading one filter stops the loop, leaving later filters as they
            // were, but the drop-down is still built.
            try {
                SharedPreferences sharedPreferences = getSharedPreferences();
                for (FilterData fd : ALL_FILTERS) {
                    fd.load(sharedPreferences);
                }
            } catch (Exception e) {
            }

            final StationFiltersAdapter filtersAdapter = new StationFiltersAdapter(activity);
            rvFilters.setAdapter(filtersAdapter);

            // This checkbox decides whether OK also writes the committed selections to
            // preferences.
            CheckBox cb_default_header = (CheckBox) content.findViewById(R.id.cb_default_header);

            View view_btn_filters_ok = content.findViewById(R.id.tv_btn_filters_ok);
            view_btn_filters_ok.setTag(cb_default_header);
            view_btn_filters_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every filter commits its temporary list, and is saved only when the checkbox
                    // is ticked; submit runs even if that work throws, so the dismiss listener
                    // sees a submitted drop-down and searches.
                    try {
                        SharedPreferences.Editor editor = null;
                        CheckBox cb = (CheckBox)v.getTag();
                        if (cb.isChecked()) {
                            SharedPreferences sp = getSharedPreferences();
                            editor = sp.edit();
                        }
                        for (FilterData fd : ALL_FILTERS) {
                            fd.upSync();
                            if (editor != null) {
                                fd.save(editor);
                            }
                        }
                        if (editor != null) {
                            editor.apply();
                        }
                    } catch (Exception e) {}
                    mDropDown.submit();
                }
            });

            // Clearing acts on both lists of every filter at once, so dismissing after Clear
            // without pressing OK still leaves the filters cleared, but with no search.
            View view_btn_clear_filters = content.findViewById(R.id.tv_btn_clear_filters);
            view_btn_clear_filters.setTag(filtersAdapter);
            view_btn_clear_filters.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        StationFiltersAdapter adapter = (StationFiltersAdapter)v.getTag();
                        adapter.clearAllFilters();
                    } catch (Exception e) {
                        LogUtils.ep(TAG, e);
                    }
                }
            });
        }
        catch (Exception e) {}
    }

    /**
     * One filter row. tmpSelectedList is what the grid shows and edits; realSelectedList is what
     * searches, buttons and preferences use. downSync copies real to temporary when a row is
     * bound, clicks change temporary, and upSync copies temporary to real on OK. Entries are
     * indices into data.
     */
    static class FilterData {
        int viewType;
        String[] data;
        String header;
        List<Integer> tmpSelectedList = new ArrayList<>();
        List<Integer> realSelectedList = new ArrayList<>();
        int numColumns;
        int maxSelect;
        boolean isChanged;
        boolean radioMode;

        /**
         * radioModel is stored as radioMode; only clear() and the grid adapter read it.
         */
        FilterData(int viewType, String header, String[] data, int numColumns, int maxSelect, boolean radioModel) {
            this.viewType = viewType;
            this.header = header;
            this.data = data;
            this.numColumns = numColumns;
            this.maxSelect = maxSelect;
            this.radioMode = radioModel;
            this.isChanged = false;
        }

        /**
         * Only the labels change; stored indices are not remapped, so they must stay valid
         * positions in newData.
         */
        public void replaceData(String[] newData) {
            data = newData;
        }

        /**
         * -1 empties the list; otherwise only the first slot is written. With temporary [3, 5], n
         * = 1 gives [1, 5]; with an empty list it gives [1].
         */
        public void setTempSelected(int n) {
            if (n == -1) {
                tmpSelectedList.clear();
            } else if (tmpSelectedList.size() > 0) {
                tmpSelectedList.set(0, n);
            } else {
                tmpSelectedList.add(n);
            }
        }

        /**
         * Replaces the whole temporary list, as the grid does after each click.
         */
        public void setTempSelected(List<Integer> results) {
            tmpSelectedList.clear();
            tmpSelectedList.addAll(results);
        }

        /**
         * Drops unsaved UI edits by copying the committed list back.
         */
        public void downSync() {
            tmpSelectedList.clear();
            tmpSelectedList.addAll(realSelectedList);
            isChanged = false;
        }

        /**
         * Commits the UI edits; callers that save afterwards write the new committed list.
         */
        public void upSync() {
            realSelectedList.clear();
            realSelectedList.addAll(tmpSelectedList);
            isChanged = true;
        }

        /**
         * Stored under "filter_data_" plus the header, so headers must differ between filters;
         * committed [0, 2] is written as the JSON text [0,2].
         */
        public void save(SharedPreferences.Editor editor) throws JSONException {
            JSONArray ja = new JSONArray(realSelectedList.toArray());
            editor.putString("filter_data_" + header, ja.toString());
        }

        /**
         * clear() runs first, so a radio filter starts at [0] and any other filter at []. A
         * missing key yields "[]" and leaves that; a saved non-empty array replaces only the
         * committed list. A saved distance of [3] gives committed [3] and temporary [0] until the
         * row is bound.
         */
        public void load(SharedPreferences sharedPreferences) throws Exception {
            clear();
            JSONArray ja = new JSONArray(sharedPreferences.getString("filter_data_" + header, "[]"));
            if (ja.length() > 0) {
                realSelectedList.clear();
                for (int i = 0; i < ja.length(); i++) {
                    realSelectedList.add(ja.getInt(i));
                }
            }
        }

        /**
         * The first committed index, or -1 when nothing is committed.
         */
        public int getSelected() {
            if (realSelectedList.size() == 0) return -1;
            return realSelectedList.get(0);
        }

        /**
         * Returns the live committed list, not a copy.
         */
        public List<Integer> getResults() {
            return realSelectedList;
        }

        /**
         * Maps each committed index to its server code through value_of_data, in selection order;
         * null when nothing is committed, which is why callers check for null.
         */
        public int[] getResultsValue(int[] value_of_data) {
            if (realSelectedList.size() == 0) return null;
            int[] results = new int[realSelectedList.size()];
            for (int i = 0; i < realSelectedList.size(); i++) {
                results[i] = value_of_data[realSelectedList.get(i)];
            }
            return results;
        }

        /**
         * Label of the first committed index, or null when none; it indexes data, so data must not
         * be null when a selection exists.
         */
        public String getSelectedText() {
            if (realSelectedList.size() == 0) return null;
            return data[realSelectedList.get(0)];
        }

        /**
         * Computed from the committed list and maxSelect and not from the isChanged field. It is
         * false for every single-choice filter, so only the multi-select rows can highlight the
         * smart-select button.
         */
        public boolean isChanged() {
            return maxSelect > 1 && realSelectedList.size() > 0;
        }

        /**
         * Radio filters go back to index 0 in both lists; every other filter becomes empty.
         */
        public void clear() {
            tmpSelectedList.clear();
            realSelectedList.clear();
            if (radioMode) {
                tmpSelectedList.add(0);
                realSelectedList.add(0);
            }
        }
    }

    /**
     * Rows are ALL_FILTERS in order; each entry's viewType is a layout resource id, used both to
     * pick the holder and to inflate the row.
     */
    static class StationFiltersAdapter extends RecyclerView.Adapter<StationFiltersAdapter.VH> {
        private Context mContext;

        StationFiltersAdapter(Context context) {
            mContext = context;
        }

        @Override
        public StationFiltersAdapter.VH onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type is inflated directly as a layout id.
            View v = LayoutInflater.from(mContext).inflate(viewType, parent, false);
            VH viewHolder;
            // The first-sets layout gets a checkbox holder, the bottom-blank layout a holder that
            // binds nothing, and every other layout a grid holder.
            switch (viewType) {
                case R.layout.item_station_filter_first_sets:
                    viewHolder = new FirstSetsHolder(v);
                    break;
                case R.layout.item_station_filter_bottom_blank:
                    viewHolder = new BlankHolder(v);
                    break;
                default:
                    viewHolder = new GridViewHolder(v);
                    break;
            }
            return viewHolder;
        }

        /**
         * Clears the static filters, so it affects every adapter and the next search, then rebinds
         * every row.
         */
        public void clearAllFilters() {
            for (FilterData fd : ALL_FILTERS) {
                fd.clear();
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            // Binding is where downSync runs, so a rebind discards temporary edits not yet
            // committed by OK.
            FilterData fd = ALL_FILTERS.get(position);
            holder.setAdapter(mContext, fd);
        }

        @Override
        public int getItemCount() {
            return ALL_FILTERS.size();
        }

        @Override
        public int getItemViewType(int position) {
            FilterData fd = ALL_FILTERS.get(position);
            return fd.viewType;
        }

        /**
         * Each holder fills its row from one FilterData in setAdapter.
         */
        abstract class VH extends RecyclerView.ViewHolder {
            public VH(View v) {
                super(v);
            }

            abstract void setAdapter(Context context, FilterData data);
        }

        /**
         * A single checkbox row; it is checked when the committed first index is 0 or more, and
         * toggling sets the temporary selection to 0 or clears it.
         */
        class FirstSetsHolder extends VH {
            AppCompatCheckBox cbFavouritesFirst;

            public FirstSetsHolder(View v) {
                super(v);
                cbFavouritesFirst = (AppCompatCheckBox) v.findViewById(R.id.cb_my_favourites_first);
            }

            @Override
            void setAdapter(Context context, final FilterData data) {
                // Resets the temporary list before the checkbox state is read from the committed
                // one.
                data.downSync();
                cbFavouritesFirst.setChecked(data.getSelected() >= 0);
                cbFavouritesFirst.setOnCheckedChangeListener(new AppCompatCheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        data.setTempSelected(isChecked ? 0 : -1);
                    }
                });
            }
        }

        class BlankHolder extends VH {
            public BlankHolder(View v) {
                super(v);
            }

            @Override
            void setAdapter(Context context, FilterData data) {
            }
        }

        /**
         * A titled grid of toggle buttons, one per label.
         */
        class GridViewHolder extends VH {
            TextView tvHeader;
            QGridView qvItems;
            GridButtonAdapter mGridButtonAdapter;

            public GridViewHolder(View v) {
                super(v);
                tvHeader = (TextView) v.findViewById(R.id.tv_grid_header);
                qvItems = (QGridView) v.findViewById(R.id.qv_items);
            }

            @Override
            void setAdapter(Context context, final FilterData data) {
                data.downSync();
                tvHeader.setText(data.header);
                // Copies the labels into a list; grid rows need non-null data.
                ArrayList<String> items = new ArrayList<>(Arrays.asList(data.data));
                mGridButtonAdapter = new GridButtonAdapter(context, items, R.layout.item_station_filter_grid_item, R.id.tv_btn_item, R.id.tv_btn_item, new GridButtonAdapter.SelectItemClick() {
                    @Override
                    public void selectItemClick(View v) {
                        try {
                            // The button's index is read from the tag the adapter stores under
                            // tv_btn_item.
                            int index = (Integer) v.getTag(R.id.tv_btn_item);
                            mGridButtonAdapter.setClick(index);
                            mGridButtonAdapter.notifyDataSetChanged();
                            List<Integer> selected = mGridButtonAdapter.getSelectData();
                            data.setTempSelected(selected);
                        } catch (Exception e) {
                            LogUtils.ep(TAG, e);
                        }
                    }
                });
                mGridButtonAdapter.setMaxSelect(data.maxSelect);
                mGridButtonAdapter.setRadioMode(data.radioMode);
                mGridButtonAdapter.setResource(R.drawable.btn_bg_station_filter_normal_no_padding,
                        R.drawable.btn_bg_station_filter_selected_no_padding,
                        R.color.colorBlack, R.color.colorAccent);
                mGridButtonAdapter.setSelectData(data.realSelectedList);
                qvItems.setNumColumns(data.numColumns);
                qvItems.setAdapter(mGridButtonAdapter);
            }
        }
    }

    /**
     * The "StationFilter" private preferences; null when the fragment has no activity, in which
     * case callers fail inside their own try blocks.
     */
    private SharedPreferences getSharedPreferences() {
        try {
            return getActivity().getSharedPreferences("StationFilter", Context.MODE_PRIVATE);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Values stored in each button's data-type tag: 1 and 3 both build a button list, and 3 asks
     * for radio behaviour; 2 builds the full filter list.
     */
    private static final int DROP_DOWN_BUTTON_GROUP = 1;
    private static final int DROP_DOWN_RECYCLER = 2;
    private static final int DROP_DOWN_BUTTON_RADIO = 3;

    /**
     * Shared by every filter button: onClick opens the matching drop-down, onChange handles a
     * quick-button choice, and onSync records a value the smart-select drop-down pushed onto a
     * button.
     */
    private FilterButton.OnSelectChange mDropDownListener = new FilterButton.OnSelectChange() {
        @Override
        public void onSync(View sender, boolean isSelected) {
            switch (sender.getId()) {
                case R.id.fb_station_distance:
                    try {
                        mRangeIndex = (Integer) sender.getTag(R.id.button_tag_result);
                        mRange = DISTANCE_ITEMS_VALUE[mRangeIndex];
                        SharedPreferences sharedPreferences = getSharedPreferences();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        ALL_FILTERS.get(FILTER_ID_DISTANCE).save(editor);
                        editor.apply();
                    } catch (Exception e) {
                    }
                    break;
                case R.id.fb_parking_fee:
                    try {
                        mParkingFeeIndex = (Integer) sender.getTag(R.id.button_tag_result);
                        SharedPreferences sharedPreferences = getSharedPreferences();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        ALL_FILTERS.get(FILTER_ID_PARKING_FEE).save(editor);
                        editor.apply();
                    } catch (Exception e) {
                    }
                    break;
                case R.id.fb_charging_type:
                    try {
                        mChargingTypeIndex = (Integer) sender.getTag(R.id.button_tag_result);
                        SharedPreferences sharedPreferences = getSharedPreferences();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        ALL_FILTERS.get(FILTER_ID_CHARGING_TYPE).save(editor);
                        editor.apply();
                    } catch (Exception e) {
                    }
                    break;
            }
        }

        @Override
        public void onChange(View sender, boolean isSelected) {
            switch (sender.getId()) {
                case R.id.fb_station_distance:
                    try {
                        mRangeIndex = (Integer) sender.getTag(R.id.button_tag_result);
                        mRange = DISTANCE_ITEMS_VALUE[mRangeIndex];
                        SharedPreferences sp = getSharedPreferences();
                        SharedPreferences.Editor editor = sp.edit();
                        ALL_FILTERS.get(FILTER_ID_DISTANCE).setTempSelected(mRangeIndex);
                        ALL_FILTERS.get(FILTER_ID_DISTANCE).upSync();
                        ALL_FILTERS.get(FILTER_ID_DISTANCE).save(editor);
                        // setTempSelected(-1) empties the list, so a field of -1 commits and saves
                        // an empty selection.
                        ALL_FILTERS.get(FILTER_ID_PARKING_FEE).setTempSelected(mParkingFeeIndex);
                        ALL_FILTERS.get(FILTER_ID_PARKING_FEE).upSync();
                        ALL_FILTERS.get(FILTER_ID_PARKING_FEE).save(editor);
                        ALL_FILTERS.get(FILTER_ID_CHARGING_TYPE).setTempSelected(mChargingTypeIndex);
                        ALL_FILTERS.get(FILTER_ID_CHARGING_TYPE).upSync();
                        ALL_FILTERS.get(FILTER_ID_CHARGING_TYPE).save(editor);
                        editor.apply();
                        searchScreenCenter();
                    } catch (Exception e) {
                    }
                    break;
                case R.id.fb_parking_fee:
                    try {
                        mParkingFeeIndex = (Integer) sender.getTag(R.id.button_tag_result);
                        SharedPreferences sp = getSharedPreferences();
                        SharedPreferences.Editor editor = sp.edit();
                        ALL_FILTERS.get(FILTER_ID_DISTANCE).setTempSelected(mRangeIndex);
                        ALL_FILTERS.get(FILTER_ID_DISTANCE).upSync();
                        ALL_FILTERS.get(FILTER_ID_DISTANCE).save(editor);
                        ALL_FILTERS.get(FILTER_ID_PARKING_FEE).setTempSelected(mParkingFeeIndex);
                        ALL_FILTERS.get(FILTER_ID_PARKING_FEE).upSync();
                        ALL_FILTERS.get(FILTER_ID_PARKING_FEE).save(editor);
                        ALL_FILTERS.get(FILTER_ID_CHARGING_TYPE).setTempSelected(mChargingTypeIndex);
                        ALL_FILTERS.get(FILTER_ID_CHARGING_TYPE).upSync();
                        ALL_FILTERS.get(FILTER_ID_CHARGING_TYPE).save(editor);
                        editor.apply();
                        searchScreenCenter();
                    } catch (Exception e) {
                    }
                    break;
                case R.id.fb_charging_type:
                    try {
                        mChargingTypeIndex = (Integer) sender.getTag(R.id.button_tag_result);
                        SharedPreferences sp = getSharedPreferences();
                        SharedPreferences.Editor editor = sp.edit();
                        ALL_FILTERS.get(FILTER_ID_DISTANCE).setTempSelected(mRangeIndex);
                        ALL_FILTERS.get(FILTER_ID_DISTANCE).upSync();
                        ALL_FILTERS.get(FILTER_ID_DISTANCE).save(editor);
                        ALL_FILTERS.get(FILTER_ID_PARKING_FEE).setTempSelected(mParkingFeeIndex);
                        ALL_FILTERS.get(FILTER_ID_PARKING_FEE).upSync();
                        ALL_FILTERS.get(FILTER_ID_PARKING_FEE).save(editor);
                        ALL_FILTERS.get(FILTER_ID_CHARGING_TYPE).setTempSelected(mChargingTypeIndex);
                        ALL_FILTERS.get(FILTER_ID_CHARGING_TYPE).upSync();
                        ALL_FILTERS.get(FILTER_ID_CHARGING_TYPE).save(editor);
                        editor.apply();
                        searchScreenCenter();
                    } catch (Exception e) {
                    }
                    break;
            }
        }

        // Anchors the new drop-down just below the pressed button: its window y plus its measured
        // height.
        @Override
        public void onClick(View v) {
            try {
                Activity ctx = getActivity();
                if (mDropDown != null) {
                    mDropDown.dismiss();
                    mDropDown = null;
                }
                int[] mLoc = new int[2];
                v.getLocationInWindow(mLoc);
                int dataType = (Integer)v.getTag(R.id.button_tag_data_type);
                // Quick buttons get a button list preset to the button's current index.
                if (dataType == DROP_DOWN_BUTTON_GROUP || dataType == DROP_DOWN_BUTTON_RADIO) {
                    String[] items = (String[])v.getTag(R.id.button_tag_data);
                    int selected = (Integer)v.getTag(R.id.button_tag_result);
                    mDropDown = ButtonGroupDropDown.build(ctx, v, mLoc[1] + v.getMeasuredHeight())
                            .addButtons(items, dataType == DROP_DOWN_BUTTON_RADIO)
                            .select(selected)
                            .setOnDismissListener(new ButtonGroupDropDown.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    // On close the chosen index and title go onto the button,
                                    // which stays highlighted only when the index is 0 or more.
                                    // The smart-select highlight and every filter are cleared
                                    // before onChange reapplies the three quick ones. Preferences
                                    // of the grid filters are not rewritten here, so the next
                                    // smart-select drop-down loads them from storage again.
                                    try {
                                        v.setTag(R.id.button_tag_result, mDropDown.getCurrent());
                                        v.setContentDescription(mDropDown.getCurrentTitle());
                                        boolean anyChanged = mDropDown.getCurrent() >= 0;
                                        v.setSelected(anyChanged);
                                        FilterButton smartSelectFilterButton = (FilterButton) v.getTag(R.id.button_tag_related_data);
                                        smartSelectFilterButton.setSelected(false);
                                        for (FilterData fd : ALL_FILTERS) {
                                            fd.clear();
                                        }
                                        onChange(v, anyChanged);
                                    } catch (Exception e) {
                                        LogUtils.ep(TAG, e);
                                    }
                                }
                            })
                            .show();
                } else {
                    // The full filter list: show comes first because the rows are built into the
                    // content view it returns.
                    mDropDown = ButtonGroupDropDown.build(ctx, v, mLoc[1] + v.getMeasuredHeight(), R.layout.drop_down_station_filters).show();
                    setStationFiltersView(mDropDown.getContentView());
                    mDropDown.setOnDismissListener(new ButtonGroupDropDown.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Highlighted only when some multi-select filter has a committed
                            // choice.
                            boolean anyChanged = false;
                            for (FilterData fd : ALL_FILTERS) {
                                if (fd.isChanged()) {
                                    anyChanged = true;
                                    break;
                                }
                            }
                            v.setSelected(anyChanged);
                            try {
                                FilterButton[] smart_filters_related_view = (FilterButton[]) v.getTag(R.id.button_tag_related_data);
                                // view_id always equals i, so slot i of the related-button array
                                // always reads filter i.
                                int view_id = 0;
                                int arr_length = smart_filters_related_view.length;
                                for (int i=0; i<arr_length; i++) {
                                    FilterButton btnFilter = smart_filters_related_view[i];
                                    if (btnFilter != null) {
                                        // A quick button takes the first committed index and label
                                        // of its filter; committed distance [3] makes the tag 3,
                                        // the description "20km" and the button selected.
                                        int selected = ALL_FILTERS.get(view_id).getSelected();
                                        String selectedText = ALL_FILTERS.get(view_id).getSelectedText();
                                        btnFilter.setSelected(selected != -1);
                                        btnFilter.setContentDescription(selectedText);
                                        btnFilter.setTag(R.id.button_tag_result, selected);
                                        btnFilter.sync(selected != -1);
                                    }
                                    view_id ++;
                                }
                                // Only OK submits, so closing by other means updates the buttons
                                // but starts no search.
                                if (mDropDown.isSubmitted()) {
                                    searchScreenCenter();
                                }
                            } catch (Exception e) {
                                LogUtils.ep(TAG, e);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                LogUtils.ep(TAG, e);
            }
        }
    };

    /**
     * Sets up location and map together. The manager and request are created before
     * setLocationSource, because the map drives activate, which uses them. The camera starts at
     * the stored user point at zoom 17, marker and info window handlers are installed, and the
     * first search runs there.
     */
    private void initMap() {
        try {
            TencentMap tencentMap;
            UiSettings uiSettings;
            final Activity activity = getActivity();
            if (mMapview != null) {
                mLocationManager = TencentLocationManager.getInstance(activity.getApplicationContext());
                mLocationRequest = TencentLocationRequest.create();
                // 10000 ms between updates.
                mLocationRequest.setInterval(10000);
                mLocationRequest.setRequestLevel(3);
                tencentMap = mMapview.getMap();
                uiSettings = tencentMap.getUiSettings();
                uiSettings.setLogoScale(0.7f);
                uiSettings.setScaleViewEnabled(false);
                uiSettings.setCompassEnabled(false);
                // A tap on empty map drops the current selection and hides the details view.
                tencentMap.setOnMapClickListener(new TencentMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        selectMapInfoWindow(null);
                    }
                });
                tencentMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                                new LatLng(UserBean.getCurrent().getLat(), UserBean.getCurrent().getLng()),
                                DEFAULT_ZOOM_LEVEL, 0f, 0f)), 160, null);
                tencentMap.setLocationSource(this);
                tencentMap.setMyLocationEnabled(true);
                MyLocationStyle myLocationStyle = new MyLocationStyle();
                myLocationStyle.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
                myLocationStyle.myLocationType(1);
                tencentMap.setMyLocationStyle(myLocationStyle);
                // Only one info window open at a time.
                tencentMap.enableMultipleInfowindow(false);
                tencentMap.setInfoWindowAdapter(new TencentMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        StationBean sb = (StationBean)marker.getTag();
                        MapInfoWindow iwd = MapInfoWindow.inflate(activity, mMapview);
                        try {
                            boolean isSelected = (Boolean)sb.getTag();
                            if (isSelected) {
                                iwd.select();
                                mLastSelectedMapInfoWindow = iwd;
                            }
                        } catch (Exception e) {}
                        View view = iwd.marker(marker)
                                .stationName(sb.getName())
                                .fastFreeCount(sb.getFastFreeCount())
                                .fastTotal(sb.getFastTotal(), sb.getFastTotalValue())
                                .slowFreeCount(sb.getSlowFreeCount())
                                .slowTotal(sb.getSlowTotal(), sb.getSlowTotalValue())
                                .unitFee(sb.getUnitFee())
                                .getView();
                        // Expects the view's tag to be its MapInfoWindow; a tap makes that window
                        // the selection.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MapInfoWindow iwd = (MapInfoWindow)v.getTag();
                                selectMapInfoWindow(iwd);
                            }
                        });
                        return view;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });
                tencentMap.setOnMarkerClickListener(new TencentMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        try {
                            StationBean sb = (StationBean) marker.getTag();
                            // Marked before showInfoWindow so getInfoWindow draws this station as
                            // selected.
                            sb.setTag(true);
                        } catch (Exception e) {}
                        marker.showInfoWindow();
                        cameraToMarker(marker);
                        // Returning true stops the map's own marker-click handling.
                        return true;
                    }
                });
                searchNearby(UserBean.getCurrent().getLat(), UserBean.getCurrent().getLng());
            }
        }
        catch (Exception e) {}
    }

    /**
     * Drops the current selection, then posts a nearby search around the given point with the
     * current radius and filters, at most 200 results. The order-by point is the user's stored
     * position, not the search point. Each quick index is sent plus one; grid filters are mapped
     * to server codes, with power and operator converted by StationBeanManager.
     */
    private void searchNearby(double lat, double lon) {
        selectMapInfoWindow(null);
        EVClient client = EVClient
                .api("/stations_nearby")
                .addToken(UserBean.getCurrent().getToken())
                .addURLParam("location", lat+","+lon)
                .addURLParam("radius", ""+mRange)
                .addURLParam("orderby", String.format("distance(%f,%f)",
                        UserBean.getCurrent().getLat(),
                        UserBean.getCurrent().getLng()))
                .addURLParam("page_size", "200");
        if (mParkingFeeIndex >= 0) {
            client.addJsonParam("ParkFee", mParkingFeeIndex+1);
        }
        if (mChargingTypeIndex >= 0) {
            client.addJsonParam("ChargingType", mChargingTypeIndex+1);
        }
        // A failure while mapping grid filters skips the remaining ones, but the request is still
        // posted with what was added.
        try {
            int[] station_types = ALL_FILTERS.get(FILTER_ID_STATION_TYPE).getResultsValue(STATION_TYPES_VALUE);
            if (station_types != null && station_types.length > 0) {
                client.addJsonParam("StationType", station_types);
            }

            int[] station_status = ALL_FILTERS.get(FILTER_ID_STATION_STATUS).getResultsValue(STATION_STATUS_VALUE);
            if (station_status != null && station_status.length > 0) {
                client.addJsonParam("StationStatus", station_status);
            }

            List<Integer> powerResults = ALL_FILTERS.get(FILTER_ID_POWER).getResults();
            if (powerResults.size() > 0) {
                client.addJsonParam("Power", StationBeanManager.getPowerResultValues(powerResults));
            }

            int[] places = ALL_FILTERS.get(FILTER_ID_PLACE).getResultsValue(PLACES_VALUE);
            if (places != null && places.length > 0) {
                client.addJsonParam("Construction", places);
            }

            List<Integer> operatorResults = ALL_FILTERS.get(FILTER_ID_OPERATOR).getResults();
            if (operatorResults.size() > 0) {
                client.addJsonParam("Operator", StationBeanManager.getOperatorResultIDs(operatorResults));
            }
        } catch (Exception e) {

        }
        client.post().call(StationBeanManager.getInstance());
    }

    /**
     * The work is posted to the UI thread because it touches the map and toasts. A null keyword
     * returns to the user's own position; otherwise the keyword is looked up as a district.
     */
    @Subscribe
    public void onCityChangeEvent(final CityPickerActivity.CityChangeEvent event) {
        try {
            final Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TencentMap tencentMap = mMapview.getMap();
                    if (event.getKeyword()==null) {
                        flyToMyPosition();
                    } else {
                        DistrictSearchParam param = new DistrictSearchParam(event.getKeyword());
                        TencentSearch search = new TencentSearch(activity);
                        search.getDistrictSearch(param, new HttpResponseListener() {
                            @Override
                            public void onSuccess(int arg0, Object arg1) {
                                if (arg1 == null) return;
                                DistrictResultObject districtResultObject = ((DistrictResultObject) arg1);
                                // Uses the last entry of the last result group as the target and
                                // returns when that group is null or empty.
                                if (districtResultObject.result != null && districtResultObject.result.size() != 0) {
                                    int lastIndex = districtResultObject.result.size() - 1;
                                    if (districtResultObject.result.get(lastIndex) == null || districtResultObject.result.get(lastIndex).size() == 0) {
                                        return;
                                    }
                                    int lastDistrictIndex = districtResultObject.result.get(lastIndex).size() - 1;
                                    LatLng districtCenterLatLng = districtResultObject.result.get(lastIndex).get(lastDistrictIndex).latLng;
                                    // Moves to the district at zoom 15, then searches there.
                                    tencentMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                                                    districtCenterLatLng, 15.0f, 0f, 0f)), 160, null);
                                    searchNearby(districtCenterLatLng.getLatitude(), districtCenterLatLng.getLongitude());
                                }
                            }

                            @Override
                            public void onFailure(int arg0, String arg1, Throwable arg2) {
                                // A failed lookup shows the message string as a toast.
                                Toast.makeText(activity, arg1, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Uses half the full display size as the centre pixel, not the map view's own size; a 1080 x
     * 2340 display gives (540, 1170), which the map projection turns into a position.
     */
    private void searchScreenCenter() {
        try {
            WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
            Point pt = new Point();
            wm.getDefaultDisplay().getSize(pt);
            Point center = new Point(pt.x / 2, pt.y / 2);
            LatLng screenCenter = mMapview.getMap().getProjection().fromScreenLocation(center);
            searchNearby(screenCenter.latitude, screenCenter.longitude);
        }
        catch (Exception e) { LogUtils.ep(TAG, e); }
    }

    /**
     * Redraws on the UI thread. A failure event only toasts and keeps the old markers; an empty
     * list toasts and then still removes them. Each station becomes a marker tagged with its
     * StationBean, which the info window, marker click and details view read. The first marker's
     * window opens, the list fragment is refreshed and the camera fits all markers.
     */
    @Subscribe
    public void onStationsUpdateEvent(final StationBeanManager.UpdateEvent event) {
        try {
            final Activity activity = getActivity();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (event.isFail()) {
                        // The toast shows the radius in whole kilometres: 5000 m shows 5.
                        ToastCenter.make(activity, "周边" + (mRange / 1000) + "km，未搜索到充电站点", R.drawable.attention, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ArrayList<StationBean> list = StationBeanManager.getInstance().getStations();
                    if (list.size() == 0) {
                        ToastCenter.make(activity, "周边" + (mRange / 1000) + "km，未搜索到充电站点", R.drawable.attention, Toast.LENGTH_SHORT).show();
                    }
                    // Old markers are removed from the map before the list is cleared, so none
                    // stay drawn.
                    for (Marker marker : mMarkers) {
                        marker.remove();
                    }
                    mMarkers.clear();
                    TencentMap tencentMap = mMapview.getMap();
                    List<LatLng> boundLatLngList = new ArrayList<LatLng>();
                    for (StationBean sb : list) {
                        LatLng markerLatLng = new LatLng(sb.getLat(), sb.getLng());
                        final BitmapDescriptor markerBitmap;
                        markerBitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_pile);
                        MarkerOptions markerOptions = new MarkerOptions(markerLatLng);
                        markerOptions.infoWindowEnable(true);
                        markerOptions.viewInfoWindow(true);
                        markerOptions.title(sb.getName()).icon(markerBitmap).flat(false);
                        Marker marker = tencentMap.addMarker(markerOptions);
                        marker.setTag(sb);
                        marker.setClickable(true);
                        marker.setInfoWindowEnable(true);
                        mMarkers.add(marker);
                        boundLatLngList.add(markerLatLng);
                    }
                    if (mMarkers.size() > 0) {
                        mMarkers.get(0).showInfoWindow();
                    }

                    if (mStationListFragment != null) {
                        mStationListFragment.notifyDataSetChanged();
                    }

                    if (boundLatLngList.size() > 0) {
                        // Fits every marker with 50 px padding on each side; a fitted zoom above
                        // 17, as for a single close station, is replaced by 17 while the fitted
                        // centre is kept.
                        CameraPosition cameraPosition = tencentMap.calculateZoomToSpanLevel(null, boundLatLngList, 50, 50, 50, 50);
                        if (cameraPosition.zoom > DEFAULT_ZOOM_LEVEL) {
                            tencentMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                                    cameraPosition.target, DEFAULT_ZOOM_LEVEL, cameraPosition.tilt, cameraPosition.bearing)), 160, null);
                        } else {
                            tencentMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 160, null);
                        }
                    }
                }
            });
        }
        catch (Exception e) {}
    }

    /**
     * Markers from the latest successful result; onStationsUpdateEvent removes and replaces them
     * on each update.
     */
    private ArrayList<Marker> mMarkers = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Recentres on the marker, keeping zoom, tilt and bearing from the current camera, then fills
     * and slides up the details view through MapContext.
     */
    private void cameraToMarker(Marker marker) {
        CameraPosition cp = mMapview.getMap().getCameraPosition();
        cp.target = marker.getPosition();
        CameraUpdate u = CameraUpdateFactory.newCameraPosition(cp);
        mMapview.getMap().animateCamera(u, 160, null);
        try {
            MapContext activity = (MapContext)getActivity();
            activity.changeDetails(marker);
            activity.getDetailsView().setVisibility(View.VISIBLE);
            activity.getDetailsView().animate().setDuration(200).translationY(0);
        }
        catch (Exception e) {}
    }

    /**
     * A null argument unselects the last window and slides the details view down by its height,
     * hiding it at the end. Otherwise the details view is tagged with the marker, a different
     * earlier window is unselected, and a new window is brought to the front, centred, selected
     * and shown in the details view. Selecting the current window again only updates the tag.
     */
    private void selectMapInfoWindow(MapInfoWindow mapInfoWindow) {
        try {
            final MapContext activity = (MapContext) getActivity();
            if (mapInfoWindow == null) {
                if (mLastSelectedMapInfoWindow != null) {
                    mLastSelectedMapInfoWindow.unselect();
                }
                mLastSelectedMapInfoWindow = null;
                activity.getDetailsView().animate().setDuration(200).translationY(mDetailsViewHeight)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                activity.getDetailsView().setVisibility(View.GONE);
                            }
                        });
                return;
            }
            Marker marker = mapInfoWindow.getMarker();
            activity.getDetailsView().setTag(marker);
            if (mLastSelectedMapInfoWindow != null && mLastSelectedMapInfoWindow != mapInfoWindow) {
                mLastSelectedMapInfoWindow.unselect();
                activity.getDetailsView().setVisibility(View.GONE);
            }
            if (mLastSelectedMapInfoWindow != mapInfoWindow) {
                TencentMap tencentMap = mMapview.getMap();
                try {
                    View mapInfoView = mapInfoWindow.getView();
                    // The window's parent is brought to the front so it draws above other windows;
                    // a failure only skips that.
                    ViewGroup vg = (ViewGroup)mapInfoView.getParent();
                    mMapview.bringChildToFront(vg);
                } catch (Exception e) {}
                CameraPosition cp = tencentMap.getCameraPosition();
                cp.target = marker.getPosition();
                CameraUpdate u = CameraUpdateFactory.newCameraPosition(cp);
                mMapview.getMap().animateCamera(u, 160, null);
                activity.changeDetails(marker);
                mapInfoWindow.select();
                mLastSelectedMapInfoWindow = mapInfoWindow;
                activity.getDetailsView().setVisibility(View.VISIBLE);
                activity.getDetailsView().animate().setDuration(200).translationY(0);
            }
        }
        catch (Exception e) {}
    }

    /**
     * The MapView must get each lifecycle call that the fragment gets.
     */
    @Override
    public void onStart() {
        super.onStart();
        mMapview.onStart();
    }

    /**
     * Refreshes the city and district labels, which may have changed in the city picker or from a
     * location fix while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapview.onResume();
        try {
            mTvCityName.setText(CitiesApp.getCurrentCity());
            mTvDistrictName.setText(CitiesApp.getCurrentDistrict());
        }
        catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapview.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapview.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map view is destroyed and the fragment unregistered together, matching the register
        // in onCreateView.
        mMapview.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only when it still holds this instance, so a newer one from
        // getInstance is kept.
        if (mInstance == this) {
            mInstance = null;
        }
    }
}
