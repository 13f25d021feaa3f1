/*
 * Builds one HTTP request to the EV server with OkHttp and reports the parsed reply through a
 * Response callback. api() creates the client, fixes the endpoint and nests the jsonData map under
 * the Data key of the body; addJsonParam, addURLParam and addToken fill it, get or post picks the
 * method, and call sends it asynchronously. post serialises the body when it runs, so JSON params
 * must be added before it. Replies are read as JSON with Ret, Msg and Data, where Ret 0 means
 * success.
 */
package com.lorrefen.utils.evserver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorrefen.utils.debug.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * POST请求体为JSON格式，业务参数放在Data字段中
 */
public class EVClient {


    private static final String TAG = "EVClient";

    /**
     * A JVM system property named evclient.server, when set, replaces this base in api().
     */
    private static final String SERVER = "https://evdata.example:9443/evuser/v001";
    /**
     * 接口地址
     */
    public class API {

        //七牛图片
        public static final String QN_TOKEN = "/qn_token";

        public static final int QN_AVATAR = 1;
        public static final int QN_COMMENT = 2;
        public static final int QN_FEEDBACK = 3;

        //系统参数
        public static final String OPERATOR_PARAMS = "/operators";
        public static final String SERVICE_TEL = "/service_tel";

        public static final String JUMP_TO = "/jump_to";


        //电站
        public static final String STATIONS_NEARBY = "/stations_nearby";
        public static final String STATIONS_REGION = "/stations_region";
        //电站及评论相关
        public static final String STATION_COMMENTS = "/station_comments";
        public static final String STATION_DETAILS = "/station_details";
        public static final String STATION_CONNECTORS = "/station_connectors";

        //登陆注册
        public static final String WX_BIND = "/wx_bind";
        public static final String WX_LOGIN = "/wx_login";
        public static final String CERTIFICATION = "/certification";
        public static final String SEND_SMS_CODE = "/send_sms_code";


        public static final String FEEDBACK = "/feedback";
        public static final String COMMENT = "/comment";

        //个人中心
        public static final String UPDATE_PROFILE = "/update_profile";
        public static final String PROFILE = "/profile";

        public static final String FAVOURITE = "/favourite";
        public static final String FAVOURITE_CANCEL = "/favourite_cancel";

        public static final String MY_FAVOURITES = "/my_favourites";

        public static final String COMMENT_TAGS = "/comment_tags";

        //行程
        public static final String ROAD_BOOK = "/road_book";
        public static final String RECOMMEND = "/recommend";
        public static final String MY_ORDERS = "/my_orders";

        public static final String LOGIN = "/login";
    }

    /**
     * 以下为静态页WEB地址
     */
    public  class WWW {

        /**
         * Uses a different port from SERVER; each page constant below is this host plus a path.
         */
        private static final String host = "https://evdata.example:8090/evuser/v001";

        //评论提示
        public static final String COMMENT_NOTICE = host + "/comment_notice";

        //关于我们
        public static final String ABOUT_US = host + "/about_us";

        //用户服务协议
        public static final String AGREEMENT = host + "/agreement";

    }


    /**
     * OkHttp's enqueue runs these callbacks on its own background thread, so implementers must
     * move any UI work to the main thread themselves.
     */
    public interface Response {
        /**
         * data is whatever JSONObject.get returns for Data: a JSONObject, JSONArray, String,
         * number, Boolean or JSONObject.NULL.
         */
        void onSuccess(String api, Object data);

        void onFailure(String api, String errorString);
    }

    private OkHttpClient okClient = new OkHttpClient();
    /**
     * Shared by get, post, addToken and call; call adds the URL and builds the final request from
     * it.
     */
    private Request.Builder requestBuilder = new Request.Builder();

    private HttpUrl.Builder urlBuilder;

    private String currentAPI;
    private Map<String, String> urlParams = new HashMap<>();
    /**
     * Top-level body map, set up in api() with jsonData stored under Data.
     */
    private Map<String, Object> jsonParams = new HashMap<>();
    private Map<String, Object> jsonData = new HashMap<>();

    /**
     * @param api 接口地址，参照API类
     * @return EVClient
     */
    public static EVClient api(String api) {
        EVClient client = new EVClient();
        client.currentAPI = api;
        // api is appended directly after the base, so it should be a path such as API.PROFILE and
        // the combined string must parse as an HTTP URL.
        client.urlBuilder = HttpUrl.parse(System.getProperty("evclient.server", SERVER) + api).newBuilder();

        //固定JSON页眉
        client.jsonParams.put("Data", client.jsonData);

        return client;
    }

    public EVClient get() {
        // If neither get nor post is called, Request.Builder still defaults to GET.
        requestBuilder = requestBuilder.get();
        return this;
    }

    public EVClient post() {
        // The map is copied into JSONObject now; params added after post are not sent. Example:
        // addJsonParam("Id", 5) then post() sends {"Data":{"Id":5}}.
        JSONObject jsonObject = new JSONObject(jsonParams);
        LogUtils.d(TAG, jsonObject.toString());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
        requestBuilder = requestBuilder.post(requestBody);
        return this;
    }

    public EVClient addToken(String token) {
        // A null or empty token adds no header, so the request goes out without Authorization.
        if (!TextUtils.isEmpty(token))
            requestBuilder.addHeader("Authorization", "Bearer " + token);
        return this;
    }

    public EVClient addJsonParam(String key, Object val) {
        jsonData.put(key, val);
        return this;
    }

    public EVClient addURLParam(String k, String v) {
        urlParams.put(k, v);
        return this;
    }

    public void call(final Response res) {

        // Query parameters are applied here, not in addURLParam, so they may be added at any point
        // before call; HashMap iteration leaves their order unfixed.
        for (Map.Entry<String, String> entry : urlParams.entrySet())
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());

        Request request = requestBuilder.url(urlBuilder.build()).build();

        okClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {
                // With a null res the failure is dropped, and it is not logged either.
                if (res != null) {
                    LogUtils.ep(TAG, e);
                    res.onFailure(currentAPI, "网络不可用，请检查网络设置");
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    // Replies that are not JSON, or that lack Ret or Msg, throw into the catch
                    // below and reach onFailure with the exception message.
                    JSONObject json = new JSONObject(response.body().string());
                    int ret = json.getInt("Ret");
                    String msg = json.getString("Msg");
                    // Example: {"Ret":3,"Msg":"x"} calls onFailure(api, "x") and returns; with a
                    // null res it falls through and nothing is called.
                    if (ret != 0) {
                        if (res != null) {
                            res.onFailure(currentAPI, msg);
                            return;
                        }
                    }
                    if (res != null) {
                        // get throws when Data is missing, so even a Ret of 0 then ends in
                        // onFailure via the catch.
                        res.onSuccess(currentAPI, json.get("Data"));
                    }
                } catch (Exception e) {
                    if (res != null) {
                        res.onFailure(currentAPI, e.getMessage());
                        LogUtils.ep(TAG, e);
                    }
                }
            }
        });
    }

    /**
     * Returns true and shows a toast when there is no usable network: no active network, or an
     * exception; a null context returns true with no toast. Returns false without a toast only
     * when a network is available.
     */
    public static boolean networkToastError(Context context) {
        try {
            if (context != null) {
                //判断网络连接状态
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null result means no default network and falls through to the toast.
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null) {
                    // An active network that is not available returns true here, before the toast
                    // line is reached.
                    return !info.isAvailable();
                }
            }
        } catch (Exception e) {
        }
        if (context != null) Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
        return true;
    }

}
