/*
 * Map-screen tests built on MapTestBase: each opens the map with map(), applies a filter or a city
 * choice through the UI, then waits with waitMarkers on the station names expected from EVServer.
 * Filters stack, so each step's expected names follow from every filter set so far. The smart
 * filter panel saves its choices in the StationFilter preferences, and that test clears them at
 * the end so later tests start unfiltered.
 */
package com.lorrefen.chargingpile;

import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrefen.chargingpile.data.StationBeanManager;
import com.lorrefen.chargingpile.widget.GridButtonAdapter;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.evserver.EVServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job B: quick filters, the smart filter panel and the request fields they send; city pick and city search. */
public class MapJobsTest extends MapTestBase {
    @Test
    public void distanceFilter20kmReachesBeyond10km() {
        MainActivity a = map();
        // 20km widens the search beyond 10 km, so a station about 13 km away can appear.
        pick(a, R.id.fb_station_distance, "20km");
        // 黄金岭工业园 lies about 13 km from the default position.
        waitMarkers(a, plus("黄金岭工业园充电站"));
    }

    @Test
    public void smartFilterPanelOkThenClear() {
        MainActivity a = map();
        // The operator row needs the three operator names loaded before the panel opens.
        waitFor("operators", () -> StationBeanManager.getOperatorsName().length == 3);
        a.findViewById(R.id.fb_smart_select).performClick();
        View p = popup();
        RecyclerView rows = p.findViewById(R.id.rv_station_filters);
        // Each row is scrolled into view before its button is tapped, and the panel is fetched
        // again with popup() after each scroll.
        rows.scrollToPosition(5);
        tap(popup(), "120kW");
        rows.scrollToPosition(8);
        tap(popup(), "赣南充电");
        ((CheckBox) p.findViewById(R.id.cb_default_header)).setChecked(true);
        p.findViewById(R.id.tv_btn_filters_ok).performClick();
        // Power 120 and operator MA01 are both sent: only 赣州站公交专用 has both.
        waitMarkers(a, "赣州站公交专用充电站");
        assertTrue(a.findViewById(R.id.fb_smart_select).isSelected());
        // Confirming marks the smart filter button selected and saves the choices; the brand row's
        // saved value must read [0].
        assertEquals("[0]", mContext.getSharedPreferences("StationFilter", 0).getString("filter_data_充电桩品牌", null));

        a.findViewById(R.id.fb_smart_select).performClick();
        p = popup();
        // Clear followed by OK sends no filter fields, so the results depend on distance alone.
        p.findViewById(R.id.tv_btn_clear_filters).performClick();
        p.findViewById(R.id.tv_btn_filters_ok).performClick();
        // Cleared: all stations within 2 km of the new map centre (赣州站).
        waitMarkers(a, "赣州站公交专用充电站", "赣州公园地面充电站");

        // All 12 places can be picked: the grid's maximum is 12.
        a.findViewById(R.id.fb_smart_select).performClick();
        p = popup();
        RecyclerView again = p.findViewById(R.id.rv_station_filters);
        // Row 6 holds the place grid; popup() is called again, its result unused, before that
        // row's view holder is read.
        again.scrollToPosition(6);
        popup();
        GridView places = again.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.qv_items);
        // Clicks every place; with 12 places and a limit of 12, all stay selected.
        for (int i = 0; i < places.getChildCount(); i++) places.getChildAt(i).performClick();
        assertEquals(12, ((GridButtonAdapter) places.getAdapter()).getSelectData().size());
        // Opening the panel reloaded the saved filters: cleared, they stay out of later tests.
        p.findViewById(R.id.tv_btn_clear_filters).performClick();
    }

    @Test
    public void quickFiltersSendTheirFieldsAndEmptyResultToasts() {
        MainActivity a = map();
        // Filters stack: 20km, then paid parking keeps two stations, then DC keeps one, then
        // limited-free parking leaves none.
        pick(a, R.id.fb_station_distance, "20km");
        waitMarkers(a, plus("黄金岭工业园充电站"));
        pick(a, R.id.fb_parking_fee, "停车收费");
        waitMarkers(a, "文清路商业广场充电站", "章江新区写字楼充电站");
        pick(a, R.id.fb_charging_type, "直流快充");
        waitMarkers(a, "文清路商业广场充电站");
        // Paid parking for a limited time: only 赣州公园, which has no DC pile.
        pick(a, R.id.fb_parking_fee, "限时免费停车");
        String empty = "周边20km，未搜索到充电站点";
        // The empty result is a custom toast found by its tv_toast_text view.
        waitFor("empty toast", () -> ShadowToast.showedCustomToast(empty, R.id.tv_toast_text));
        waitMarkers(a);

        // Reset so the earlier empty toast cannot satisfy the next wait.
        ShadowToast.reset();
        // With EVServer stopped the search fails, and the failure shows the same toast text as an
        // empty result.
        EVServer.stop();
        a.findViewById(R.id.iv_btn_search_screen).performClick();
        waitFor("failure toast", () -> ShadowToast.showedCustomToast(empty, R.id.tv_toast_text));
    }

    CityPickerActivity picker(MainActivity a) {
        a.findViewById(R.id.cl_city_district).performClick();
        // next() skips permission-request intents and asserts the picker class was started.
        return open(CityPickerActivity.class, next(a, CityPickerActivity.class));
    }

    @Test
    public void hotCityPickMovesTheMap() {
        MainActivity a = map();
        CityPickerActivity p = picker(a);
        tap(p.findViewById(R.id.idl_city_picker), "广州");
        assertTrue(p.isFinishing());
        waitMarkers(a, "越秀公园地面充电站");
        // The camera target must land within 0.01 degrees of the picked city's coordinates.
        LatLng t = ((MapView) a.findViewById(R.id.mapview)).getMap().getCameraPosition().target;
        assertEquals(23.139, t.latitude, 0.01);
        assertEquals(113.269, t.longitude, 0.01);
    }

    @Test
    public void citySearchPickMovesTheMap() {
        MainActivity a = map();
        CityPickerActivity p = picker(a);
        ((SearchView) p.findViewById(R.id.sv_search_city)).setQuery("南康", false);
        View results = p.findViewById(R.id.rv_search_result);
        waitFor("city found", () -> findText(results, "南康区，赣州") != null);
        tap(results, "南康区，赣州");
        assertTrue(p.isFinishing());
        waitMarkers(a, "南康服务区充电站");
    }
}
