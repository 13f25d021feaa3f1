/*
 * Helpers for map tests. Tests open the main screen through startMain, then wait through waitFor
 * until the station names on the map's markers equal an expected set. Markers are read from the
 * tags of the map view's children, and only those tagged with a StationBean count. The text and
 * tap helpers search views depth first, and pick opens a quick filter's popup and taps an item in
 * it. The current city is set back after every test.
 */
package com.lorrefen.chargingpile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrefen.chargingpile.data.CitiesApp;
import com.lorrefen.chargingpile.data.StationBean;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Opens the map as a user does and reads its markers; resets the city after each test. */
public abstract class MapTestBase extends AppTestBase {
    /**
     * The stations that the first search returns around the default city; map waits for exactly
     * these, and plus appends further names to them.
     */
    static final String[] NEAR = {"章贡区政府充电站", "赣州公园地面充电站", "文清路商业广场充电站", "赣州站公交专用充电站", "章江新区写字楼充电站"};

    @After
    public void resetCity() {
        // CitiesApp keeps the current city between tests, so a test that changes it would
        // otherwise change what the next test's first search returns.
        CitiesApp.setCurrent("赣州", "章贡区");
    }

    /** Opens the main screen past consent and waits for the first search's markers. */
    MainActivity map() {
        MainActivity a = startMain();
        waitMarkers(a, NEAR);
        return a;
    }

    static List<Marker> markers(Activity a) {
        ViewGroup map = a.findViewById(R.id.mapview);
        List<Marker> r = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            Object m = map.getChildAt(i).getTag();
            // Markers without a tag of their own are left out, because names casts every kept tag
            // to StationBean.
            if (m instanceof Marker && ((Marker) m).getTag() != null) r.add((Marker) m);
        }
        return r;
    }

    static List<String> names(Activity a) {
        List<String> r = new ArrayList<>();
        for (Marker m : markers(a)) r.add(((StationBean) m.getTag()).getName());
        // Sorting in natural order lets the comparison ignore marker order; duplicates still
        // count, so two markers for one station never match a single name.
        r.sort(null);
        return r;
    }

    static void waitMarkers(Activity a, String... names) {
        List<String> want = new ArrayList<>(Arrays.asList(names));
        want.sort(null);
        waitFor("markers " + want, () -> names(a).equals(want));
    }

    /** The first view (depth first) whose text contains s. */
    static TextView findText(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = findText(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the view showing s (or its nearest ancestor that handles taps). */
    static void tap(View root, String s) {
        View v = findText(root, s);
        assertNotNull("no view shows " + s, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Runs the work the click posted to the main thread before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    static View popup() {
        // Lets the popup that the last click posted be shown, so Robolectric reports it as the
        // latest.
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Opens a quick filter's drop-down and picks an item. */
    static void pick(Activity a, int button, String item) {
        a.findViewById(button).performClick();
        tap(popup(), item);
    }

    static String[] plus(String... more) {
        List<String> l = new ArrayList<>(Arrays.asList(NEAR));
        l.addAll(Arrays.asList(more));
        return l.toArray(new String[0]);
    }
}
