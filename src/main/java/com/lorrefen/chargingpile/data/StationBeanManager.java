/*
 * Holds the station list fetched from the server plus the operator and power filter options, and a
 * static key-to-bean store. As the EVClient.Response for station queries, onSuccess sends
 * /stations_nearby and /stations_region results to onLBSSuccess. That method parses them on the
 * calling thread. On the main thread it then replaces mStations, rebuilds mStationMap (key to list
 * index) and posts an UpdateEvent. syncFavouriteStatus finds stations through mStationMap, so it
 * depends on both collections being rebuilt together. api.getOperatorParams fills the static
 * operator and power lists that the position-based getters index into.
 */
package com.lorrefen.chargingpile.data;

import android.os.Handler;
import android.os.Looper;

import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.evserver.EVClient;
import com.lorrefen.utils.json.JsonApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 数据管理器：充电站列表、运营商与功率筛选项的集中挂靠处
 */
public class StationBeanManager implements EVClient.Response{
    private static final String TAG = "StationBeanManager";
    private static StationBeanManager mInstance;
    /**
     * Filled by helpHold and read by giveMe. A later bean with the same key replaces the earlier
     * one, and giveMe returns null for an unknown key.
     */
    private static Map<String, StationBean> mHolder = new HashMap<>();
    private ArrayList<StationBean> mStations = new ArrayList<>();
    /**
     * Maps each station key to its index in mStations. If two stations share a key, the last index
     * wins.
     */
    private Map<String,Integer> mStationMap = new HashMap<>();
    /**
     * Kept in server order, so picker positions taken from getOperatorsName index straight back
     * into it.
     */
    private static ArrayList<Operator> mOperators = new ArrayList<>();
    private static ArrayList<Integer> mPowerValues = new ArrayList<>();

    private StationBeanManager() {
    }

    public static StationBeanManager getInstance() {
        if (mInstance == null) {
            mInstance = new StationBeanManager();
        }
        return mInstance;
    }

    /**
     * Returns the live list, not a copy. onLBSSuccess clears and refills it in place on the main
     * thread.
     */
    public ArrayList<StationBean> getStations() {
        return mStations;
    }

    public static void helpHold(StationBean sb) {
        mHolder.put(sb.getKey(), sb);
    }

    public static StationBean giveMe(String key) {
        return mHolder.get(key);
    }

    @Override
    public void onFailure(String path, String reason) {
        // Posted for any failing path, with the reason passed through as given.
        EventBus.getDefault().post(new UpdateEvent(true, reason));
    }

    @Override
    public void onSuccess(String path, Object data) {
        // Results for any other path are ignored. The second argument marks a nearby search.
        if("/stations_nearby".equals(path)) onLBSSuccess(data,true);
        else if("/stations_region".equals(path)) onLBSSuccess(data,false);

    }

    public static String[] getOperatorsName(){
        // Names come out in mOperators order, so index i in a picker matches operator i.
        String[] names = new String[mOperators.size()];
        for(int i = 0; i < mOperators.size(); i++){
            names[i] = mOperators.get(i).OperatorName;
        }
        return names;
    }

    /**
     * Positions must be indices from getOperatorsName; one out of range throws
     * IndexOutOfBoundsException. For example, operators [A, B, C] with positions [0, 2] give the
     * IDs of A and C.
     */
    public static String[] getOperatorResultIDs(List<Integer> positions){
        String[] resultIDs = new String[positions.size()];
        for(int i = 0; i < positions.size(); i++){
            resultIDs[i] = mOperators.get(positions.get(i)).OperatorID;
        }
        return resultIDs;
    }

    public static String[] getPowerValuesString(){
        String[] powerValues = new String[mPowerValues.size()];
        for(int i = 0; i < mPowerValues.size(); i++){
            // For example, values [7, 60] become ["7kW", "60kW"].
            powerValues[i] = mPowerValues.get(i).toString() + "kW";
        }
        return powerValues;
    }

    public static int[] getPowerResultValues(List<Integer> positions){
        int[] powerValues = new int[positions.size()];
        for(int i = 0; i < positions.size(); i++){
            // For example, with values [7, 60], positions [1] give [60].
            powerValues[i] = mPowerValues.get(positions.get(i));
        }
        return powerValues;
    }

    private void onLBSSuccess(Object data,boolean near) {
        try {
            final ArrayList<StationBean> stations = new ArrayList<>();
            // If data is not a JSONArray, or any fromPOI call throws, the catch posts a failure
            // and the current list is left untouched.
            JSONArray arr = (JSONArray) data;
            for (int i = 0; i < arr.length(); i++) {
                stations.add(StationBean.fromPOI(arr.getJSONObject(i), near));
            }
            // The list is replaced on the main thread, where the map and the station lists read it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    //注意：在改变mStations之前，mStationMap同步清空
                    mStations.clear();
                    mStationMap.clear();
                    for (int i = 0; i < stations.size(); i++) {
                        StationBean sb = stations.get(i);
                        mStations.add(sb);
                        //注意：在改变mStations之后，mStationMap同步记录下标
                        mStationMap.put(sb.getKey(), i);
                    }
                    // Posted only after both collections are rebuilt, so subscribers read a
                    // consistent list and map.
                    EventBus.getDefault().post(new UpdateEvent(false, null));
                }
            });
        }catch (Exception ex){
            // The exception message may be null, and that null becomes the fail reason.
            EventBus.getDefault().post(new UpdateEvent(true, ex.getMessage()));
            LogUtils.ep(TAG,ex);
        }

    }

    //方案1：全量更新
    //方案2：增量更新
    public void syncFavouriteStatus(ArrayList<StationBean> favourites) {
        try {
            // Every flag is cleared first, so stations missing from favourites end up false.
            for (int i = 0; i < mStations.size(); i++)
                mStations.get(i).setFavourite(false);

            for (StationBean sb : favourites){
                //注意：依靠同步维护的mStationMap
                Integer index = mStationMap.get(sb.getKey());
                // Favourites whose key is not in the current list are skipped.
                if (index != null)
                    mStations.get(index).setFavourite(true);
            }

        } catch (Exception ignore) {

        }
    }

    public void syncFavouriteStatus(StationBean target,boolean favourite){
        try {
            //注意：依靠同步维护的mStationMap
            int index = mStationMap.get(target.getKey());
            mStations.get(index).setFavourite(favourite);
        } catch (Exception ignore) {

        }
    }

    /**
     * A failure carries its reason; a success has isFail false and a null reason.
     */
    public static class UpdateEvent {
        private boolean isFail;
        private String failReason;

        UpdateEvent(boolean fail,String reason) {
            isFail = fail;
            failReason = reason;
        }

        public boolean isFail() {
            return isFail;
        }

        public String getFailReason() {
            return failReason;
        }
    }

    public static class api{

        public static void getOperatorParams() {
            EVClient.api("/operators")
                    .post()
                    .call(new EVClient.Response() {
                        // Failures are ignored, so both lists keep their previous contents.
                        @Override
                        public void onFailure(String path, String reason) {

                        }

                        @Override
                        public void onSuccess(String path, Object data) {
                            try{
                                JSONObject json = (JSONObject) data;
                                JSONArray operatorsArr = JsonApp.getArray(json, "Operators");
                                // Both lists are cleared before refilling, so the options always
                                // reflect the latest response.
                                mOperators.clear();
                                mPowerValues.clear();
                                for(int i = 0; i < operatorsArr.length(); i++ ){
                                    JSONObject item = operatorsArr.getJSONObject(i);

                                    Operator operator = new Operator();
                                    operator.OperatorID = JsonApp.getString(item, "OperatorID");
                                    operator.OperatorName = JsonApp.getString(item, "OperatorName");
                                    mOperators.add(operator);
                                }

                                JSONArray powerValue = JsonApp.getArray(json,"Power");
                                for(int i = 0; i < powerValue.length(); i++){
                                    mPowerValues.add(powerValue.getInt(i));
                                }

                            }catch (Exception e){

                            }
                        }
                    });
        }
    }

    static class Operator{
        String OperatorID;
        String OperatorName;
    }
}
