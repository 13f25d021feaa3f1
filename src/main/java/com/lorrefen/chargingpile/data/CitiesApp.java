/*
 * Keeps the app-wide city selection in static state: the current city and district the user chose,
 * the located city and district, and a list of listeners told about changes to the current
 * selection. Both selections start at the same fixed city and district, with district mode on and
 * the located flag set. Only setCurrent changes the current selection and notifies listeners;
 * setLocated changes the located pair without notifying anyone. City lists come from two asset
 * JSON files: city_list.json is cached as raw text by loadCitiesData and parsed again on each
 * query, while fillPCDs reads province.json fresh each time.
 */
package com.lorrefen.chargingpile.data;

import android.content.Context;

import com.lorrefen.utils.io.AssetsReader;
import com.lorrefen.utils.json.JsonApp;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitiesApp {
    /**
     * Raw text of city_list.json, a JSON array of city objects; it stays null until loadCitiesData
     * runs, and while it is null the query methods return null or do nothing.
     */
    static private String mCitiesText = null;
    static private ArrayList<String> HOT_CITIES = new ArrayList<>();

    static private String mCurrentCity = null;
    static private String mCurrentDistrict = null;
    /**
     * True when a district is selected; false means the whole city, and then the district getters
     * return an empty string or the all-city label instead of mCurrentDistrict.
     */
    static private boolean mIsDistrictMode = false;

    /**
     * Set only by the static block and changed by no method here, so the located getters return
     * the located values.
     */
    static private boolean mIsLocated = false;
    static private String mLocatedCity = null;
    static private String mLocatedDistrict = null;

    public interface Notifiable {
        void notifyChanged();
    }

    /**
     * Listeners called by setCurrent; duplicates are kept, so a listener added twice is called
     * twice, and null entries are skipped when notifying.
     */
    static private ArrayList<Notifiable> mRegisteredNotifiable = new ArrayList<>();

    static {
        HOT_CITIES.add("北京"); HOT_CITIES.add("深圳"); HOT_CITIES.add("上海");
        HOT_CITIES.add("广州"); HOT_CITIES.add("成都"); HOT_CITIES.add("杭州");
        HOT_CITIES.add("重庆"); HOT_CITIES.add("武汉"); HOT_CITIES.add("苏州");
        HOT_CITIES.add("西安"); HOT_CITIES.add("天津"); HOT_CITIES.add("南京");
        HOT_CITIES.add("郑州"); HOT_CITIES.add("长沙"); HOT_CITIES.add("沈阳");
        HOT_CITIES.add("青岛"); HOT_CITIES.add("宁波"); HOT_CITIES.add("东莞");
        HOT_CITIES.add("无锡"); HOT_CITIES.add("厦门");
    }

    static {
        // Starts both selections at the same city and district, so isTargetCity is true before any
        // user choice or location update.
        mCurrentCity = "赣州";
        mCurrentDistrict = "章贡区";
        mIsDistrictMode = true;

        mLocatedCity = "赣州";
        mLocatedDistrict = "章贡区";
        mIsLocated = true;
    }

    /**
     * A null district switches to whole-city mode; the old district string is still stored but the
     * getters hide it. Listeners run synchronously in registration order. They must not register
     * or unregister from inside notifyChanged, because changing the list during the for-each
     * throws ConcurrentModificationException.
     */
    static public void setCurrent(String city, String district) {
        mCurrentCity = city;
        mCurrentDistrict = district;
        mIsDistrictMode = (district != null);
        for (Notifiable notifyable : mRegisteredNotifiable) {
            if (notifyable != null) {
                notifyable.notifyChanged();
            }
        }
    }
    /**
     * Parses the name form used for district entries in getAllCitiesAndDistricts, district first
     * and city after a full-width comma: "D，C" gives city C and district D, and text with no
     * full-width comma is taken as a city alone. A null s throws NullPointerException.
     */
    static public void setCurrent(String s) {
        String city = null;
        String district = null;
        if (!s.contains("，")) {
            city = s;
        } else {
            city = StringUtils.substringAfter(s, "，");
            district = StringUtils.substringBefore(s, "，");
        }
        setCurrent(city, district);
    }
    static public void setLocated(String city, String district) {
        // Drops one trailing 市 character before storing the city that isTargetCity compares with
        // mCurrentCity, e.g. "X市" becomes "X". An empty city throws
        // StringIndexOutOfBoundsException and a null one NullPointerException; mIsLocated is left
        // as it is and no listener is notified.
        mLocatedCity = (city.substring(city.length() - 1).equals("市")) ? city.substring(0, city.length() - 1) : city;
        mLocatedDistrict = district;
    }
    static public String getLocatedRegion() {
        // Joins city and district with no separator, e.g. "C" and "D" give "CD"; with a null
        // district the text ends in "null".
        return (mIsLocated) ? (mLocatedCity + mLocatedDistrict) : "";
    }

    /**
     * Copies the located pair into the current selection through setCurrent, so listeners are
     * notified and district mode follows whether the located district is null.
     */
    static public void changeToLocated() {
        if (mIsLocated) {
            setCurrent(mLocatedCity, mLocatedDistrict);
        }
    }
    /**
     * True when the current city equals the located city, or when the located city is the fixed
     * city the static block starts with, whatever the current city is. mCurrentCity must be
     * non-null here, or equals throws NullPointerException.
     */
    static public boolean isTargetCity() {
        if (!mIsLocated) {
            return false;
        }

        if (mCurrentCity.equals(mLocatedCity)) {
            return true;
        }

        if ("赣州".equals(mLocatedCity)) {
            return true;
        }
        else {
            return false;
        }
    }
    static public String getCurrentCity() {
        return mCurrentCity;
    }
    static public String getCurrentDistrict() {
        return (mIsDistrictMode) ? mCurrentDistrict : "";
    }
    /**
     * Joins with an ASCII comma, not the full-width comma that setCurrent(String) splits on, e.g.
     * "C,D" in district mode and "C" otherwise.
     */
    static public String getCurrent() {
        return (mIsDistrictMode) ? mCurrentCity + "," + mCurrentDistrict : mCurrentCity;
    }
    /**
     * Falls back to the all-city label, the same text getDistrictsName puts first in its lists.
     */
    static public String getCurrentDistrictWithAll() {
        return (mIsDistrictMode) ? mCurrentDistrict : "全城";
    }
    static public boolean isDistrictMode() {
        return mIsDistrictMode;
    }
    static public String getLocatedCity() {
        return (mIsLocated) ? mLocatedCity : null;
    }

    /**
     * Builds the prefix, then the city, then the district or the all-city label, with no separator
     * between city and district.
     */
    static public String getCurrentHeader() {
        String s = "当前：";
        s = s + mCurrentCity;
        s = s + (mIsDistrictMode ? mCurrentDistrict : "全城");
        return s;
    }

    static public void registerNotifiable(Notifiable notifiable) {
        mRegisteredNotifiable.add(notifiable);
    }
    static public void unregisterNotifiable(Notifiable notifiable) {
        mRegisteredNotifiable.remove(notifiable);
    }
    static public void clearAllNotifiable() {
        mRegisteredNotifiable.clear();
    }

    /**
     * Returns the live static list, so a caller that changes it changes it for every later caller.
     */
    static public ArrayList<String> getHotCities() {
        return HOT_CITIES;
    }

    static public void loadCitiesData(Context context) {
        // Must run before getAllCities, getAllCitiesAndDistricts or getDistrictsName; calling it
        // again replaces the cached text.
        mCitiesText = AssetsReader.text(context, "city_list.json");
    }
    /**
     * Parses the cached text on each call. A JSONException, e.g. from an element with no name, is
     * printed and the cities parsed before it are returned, so a partial list gives no sign of the
     * error.
     */
    static public ArrayList<CityEntity> getAllCities() {
        if (mCitiesText == null) {
            return null;
        }

        ArrayList<CityEntity> cities = new ArrayList<>();

        try {
            JSONArray cityJsonArray = new JSONArray(mCitiesText);
            for (int i = 0; i < cityJsonArray.length(); ++i){
                JSONObject cityJsonObj = cityJsonArray.getJSONObject(i);
                String cityName = cityJsonObj.getString("name");
                CityEntity city = new CityEntity();
                city.setProvince(JsonApp.getString(cityJsonObj, "province"));
                city.setName(cityName);
                cities.add(city);
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return cities;
    }


    /**
     * Fills three caller-owned lists in parallel: provinces.get(i) has the cities
     * allCities.get(i).get(j), and their districts are allDistricts.get(i).get(j). The lists are
     * appended to, not cleared. Any exception is swallowed; a failure inside a province leaves its
     * name added with no matching city or district entry, so the lists can differ in length.
     */
    static public void fillPCDs(Context context, List<String> provinces, ArrayList<ArrayList<String>> allCities, ArrayList<ArrayList<ArrayList<String>>> allDistricts) {
        String provinceJsonString = AssetsReader.text(context, "province.json");

        try {
            JSONArray provinceJsonArray = new JSONArray(provinceJsonString);
            for (int i = 0; i < provinceJsonArray.length(); ++i) {
                JSONObject provinceJsonObject = provinceJsonArray.getJSONObject(i);
                provinces.add(JsonApp.getString(provinceJsonObject, "name"));

                ArrayList<String> cities = new ArrayList<>();
                ArrayList<ArrayList<String>> districts = new ArrayList<>();
                JSONArray cityJsonArray = provinceJsonObject.getJSONArray("city");
                for (int j = 0; j < cityJsonArray.length(); ++j) {
                    JSONObject cityJsonObject = cityJsonArray.getJSONObject(j);
                    cities.add(JsonApp.getString(cityJsonObject, "name"));

                    ArrayList<String> areas = new ArrayList<>();
                    /*areas is the array of districts for a city*/
                    JSONArray areaJsonArray = cityJsonObject.getJSONArray("area");
                    for (int k = 0; k < areaJsonArray.length(); ++k) {
                        areas.add(areaJsonArray.getString(k));
                    }

                    districts.add(areas);
                }
                /*districts is the array of array of districts for a province;*/
                allCities.add(cities);
                allDistricts.add(districts);
            }
        }
        catch (Exception ex) {
        }
    }


    /**
     * Returns a flat list in which each city entry, with its province, is followed by one entry
     * per district named "district，city" with no province, e.g. city C with districts D1 and D2
     * gives C, "D1，C", "D2，C". That name form is what setCurrent(String) splits. On a
     * JSONException the entries built so far are returned.
     */
    static public ArrayList<CityEntity> getAllCitiesAndDistricts() {
        if (mCitiesText == null) {
            return null;
        }

        ArrayList<CityEntity> cities = new ArrayList<>();

        try {
            JSONArray cityJsonArray = new JSONArray(mCitiesText);
            for (int i = 0; i < cityJsonArray.length(); ++i){
                JSONObject cityJsonObj = cityJsonArray.getJSONObject(i);
                String cityName = cityJsonObj.getString("name");
                CityEntity city = new CityEntity();
                city.setProvince(JsonApp.getString(cityJsonObj, "province"));
                city.setName(cityName);
                cities.add(city);

                // The area value is read as text and then parsed again as a JSON array of district
                // names.
                String district_string = cityJsonObj.getString("area");
                JSONArray districtJsonArray = new JSONArray(district_string);
                for (int j = 0; j < districtJsonArray.length(); ++j) {
                    String districtName = districtJsonArray.getString(j);
                    CityEntity district = new CityEntity();
                    district.setName(districtName + "，" + cityName);
                    cities.add(district);
                }
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return cities;
    }

    /**
     * The result always starts with the all-city label, so an unknown city gives a one-element
     * list; if several entries share the name, the districts of each are appended.
     */
    static public ArrayList<String> getDistrictsName(String cityName) {
        if (mCitiesText == null) {
            return null;
        }

        ArrayList<String> districts = new ArrayList<>();
        districts.add("全城");
        try {
            JSONArray cityJsonArray = new JSONArray(mCitiesText);
            for (int i = 0; i < cityJsonArray.length(); ++i){
                JSONObject cityJsonObj = cityJsonArray.getJSONObject(i);
                if (cityJsonObj.getString("name").equals(cityName)) {
                    String districtString = cityJsonObj.getString("area");
                    JSONArray districtJsonArray = new JSONArray(districtString);
                    for (int j = 0; j < districtJsonArray.length(); ++j) {
                        districts.add(districtJsonArray.getString(j));
                    }
                }
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return districts;
    }
    /**
     * Does the same lookup as the method above but appends to the caller's list without clearing
     * it; nothing is added when the cached text or the list is null.
     */
    static public void getDistrictsName(ArrayList<String> districts, String cityName) {
        if (mCitiesText == null) {
            return;
        }

        if (districts == null) {
            return;
        }
        districts.add("全城");
        try {
            JSONArray cityJsonArray = new JSONArray(mCitiesText);
            for (int i = 0; i < cityJsonArray.length(); ++i){
                JSONObject cityJsonObj = cityJsonArray.getJSONObject(i);
                if (cityJsonObj.getString("name").equals(cityName)) {
                    String districtString = cityJsonObj.getString("area");
                    JSONArray districtJsonArray = new JSONArray(districtString);
                    for (int j = 0; j < districtJsonArray.length(); ++j) {
                        districts.add(districtJsonArray.getString(j));
                    }
                }
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
