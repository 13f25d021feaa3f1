/*
 * Drives MainActivity and the screens it opens through first-run consent, station markers on the
 * map and their details panel, list mode, keyword search and the recommendation tab. Each test
 * reaches its starting screen with the inherited helpers, acts on views found by id or shown text,
 * and then checks either the screen state or the Intent that the next screen would receive. A
 * station moves between screens only as a key in the "station_bean" extra, and
 * StationBeanManager.giveMe turns that key back into the bean, so the navigation checks go through
 * that lookup. Sign-in state lives in UserBean, and the screens learn of changes to it through
 * EventBus events.
 */
package com.lorrefen.chargingpile;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flyco.tablayout.CommonTabLayout;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.data.StationBeanManager;
import com.lorrefen.chargingpile.data.UserBean;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A and B: consent, stations on the map and their panel, list mode, keyword search, recommendations. */
public class StartupAndFindTest extends MapTestBase {
    @Test
    public void consentThenMainTabs() {
        MainActivity a = open(MainActivity.class, null);
        Dialog d = ShadowDialog.getLatestDialog();
        TextView msg = d.findViewById(R.id.tv_msg);
        ((Spanned) msg.getText()).getSpans(0, msg.length(), ClickableSpan.class)[0].onClick(msg);
        WebViewActivity web = open(WebViewActivity.class, next(a, WebViewActivity.class));
        assertEquals("https://evuser.example:8090/evuser/v001/agreement",
                shadowOf((WebView) web.findViewById(R.id.wv_content)).getLastLoadedUrl());
        assertNull(a.findViewById(R.id.bottom_tab_main));

        // Accepting writes false under "isFirstUse" into the preferences file of the same name,
        // and only after that do the five bottom tabs get built.
        d.findViewById(R.id.tv_btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(mContext.getSharedPreferences("isFirstUse", 0).getBoolean("isFirstUse", true));
        CommonTabLayout tabs = a.findViewById(R.id.bottom_tab_main);
        assertEquals(5, tabs.getTabCount());
        assertEquals("首页", tabs.getTitleView(0).getText().toString());
        // Waits for the markers named by NEAR, which the map tests that follow rely on.
        waitMarkers(a, NEAR);
    }

    @Test
    public void stationsNearMeOnTheMap() {
        MainActivity a = map();
        // The nearest station's info window opens with its name.
        assertNotNull(findText(a.findViewById(R.id.mapview), "赣州公园地面充电站"));
        // Only one info window is open at a time, so a farther station's name must be absent from
        // the map view.
        assertNull(findText(a.findViewById(R.id.mapview), "章江新区写字楼充电站"));
    }

    @Test
    public void markerTapOpensStationPanel() {
        MainActivity a = map();
        // Each marker carries its StationBean as tag, and the marker object is also the tag of its
        // view inside the map view, so the loop finds that view and clicks its last child.
        for (Marker m : markers(a)) {
            if (((StationBean) m.getTag()).getName().equals("文清路商业广场充电站")) {
                ViewGroup v = (ViewGroup) ((ViewGroup) a.findViewById(R.id.mapview)).findViewWithTag(m);
                v.getChildAt(v.getChildCount() - 1).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        View panel = a.getDetailsView();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("文清路商业广场充电站", text(panel, R.id.tv_details_station_name));
        // The panel itself is the click target; the started Intent carries a key that giveMe must
        // resolve to the same station.
        panel.performClick();
        Intent it = next(a, StationDetailsActivity.class);
        assertEquals("文清路商业广场充电站", StationBeanManager.giveMe(it.getStringExtra("station_bean")).getName());
    }

    @Test
    public void listModeShowsStations() {
        MainActivity a = map();
        a.findViewById(R.id.ll_btn_station_list).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView rv = a.findViewById(R.id.rv_station_list);
        waitFor("rows", () -> rv.isShown() && rv.getChildCount() > 0);
        // Five stations are expected in list mode, and the toggle label then shows the map
        // wording.
        assertEquals(5, rv.getAdapter().getItemCount());
        assertEquals("地图", text(a, R.id.tv_map_list_text));
        // Hiding and showing the list by direct calls must change whether the rows are shown, with
        // the same RecyclerView kept.
        a.hideListFragment();
        ShadowLooper.idleMainLooper();
        assertFalse(rv.isShown());
        a.showListFragment();
        ShadowLooper.idleMainLooper();
        assertTrue(rv.isShown());
        tap(rv, "赣州公园地面充电站");
        Intent it = next(a, StationDetailsActivity.class);
        assertEquals("赣州公园地面充电站", StationBeanManager.giveMe(it.getStringExtra("station_bean")).getName());
    }

    @Test
    public void keywordSearchListsStations() {
        MainActivity a = map();
        a.findViewById(R.id.ll_search_stations).performClick();
        SearchActivity s = open(SearchActivity.class, next(a, SearchActivity.class));
        EditText et = s.findViewById(R.id.et_search_input);
        // An empty field gives the prompt toast instead of running a search.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入要搜索的内容", ShadowToast.getTextOfLatestToast());
        et.setText("公园");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView rv = s.findViewById(R.id.rv_station_list);
        // The keyword matches exactly one station, and the same result must also reach the markers
        // of the MainActivity that opened the search.
        waitFor("results", () -> rv.getChildCount() == 1);
        waitMarkers(a, "赣州公园地面充电站");
        tap(rv, "赣州公园地面充电站");
        // The details screen is started by the search screen, so its Intent is taken from s, not
        // from a.
        Intent it = next(s, StationDetailsActivity.class);
        assertEquals("赣州公园地面充电站", StationBeanManager.giveMe(it.getStringExtra("station_bean")).getName());
    }

    @Test
    public void recommendationsAfterSignIn() {
        MainActivity a = map();
        bottomTab(a, 1);
        View prompt = a.findViewById(R.id.fl_go_to_sign_in);
        // While signed out, tab 1 shows the sign-in prompt in place of recommendations.
        assertTrue(prompt.isShown());
        signIn();
        // The event is posted by hand after signIn so that the tab refreshes from UserBean's new
        // state.
        EventBus.getDefault().post(new UserBean.SignedInEvent());
        RecyclerView rv = a.findViewById(R.id.rv_recommend_list);
        waitFor("recommend rows", () -> rv.getChildCount() > 0);
        // Four items are expected; besides the station name, the list must also hold the label
        // text checked next.
        assertEquals(4, rv.getAdapter().getItemCount());
        assertNotNull(findText(rv, "章贡区政府充电站"));
        assertNotNull(findText(rv, "离你最近"));
        assertFalse(prompt.isShown());

        // The tab's view made again, with the fragment kept, still follows sign-in changes.
        Fragment f = FragmentManager.findFragment(rv);
        // Detaching and then attaching with commitNow tears down the fragment's view and builds a
        // new one at once, while the fragment instance stays the same.
        a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        UserBean.signOut();
        EventBus.getDefault().post(new UserBean.SignedOutEvent());
        ShadowLooper.idleMainLooper();
        // f.getView() is the view rebuilt on attach, so this checks that the new view, not the old
        // rv tree, reacted to the sign-out event.
        assertTrue(f.getView().findViewById(R.id.fl_go_to_sign_in).isShown());
    }
}
