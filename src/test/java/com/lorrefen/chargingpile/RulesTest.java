/*
 * Tests for the rules of the data and utility layers, without driving screens: EVClient's reply
 * envelope and headers, StationBean parsing and fee rules, StationBeanManager events and favourite
 * sync, CitiesApp region rules, sign-in checks, keyword spans and the navigation warning. Client
 * tests either talk to the stub EVServer or switch to a loopback HttpServer. That server's handler
 * copies each request into the static s fields and answers with sBody. reply turns any outcome
 * into one comparable string and blocks until a callback arrives. While registered on EventBus,
 * the test keeps the latest UpdateEvent in mEvent through onUpdate.
 */
package com.lorrefen.chargingpile;

import android.app.Activity;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorrefen.chargingpile.data.CitiesApp;
import com.lorrefen.chargingpile.data.CityEntity;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.data.StationBeanManager;
import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.utils.evserver.EVClient;
import com.lorrefen.utils.navigate.NavigateApp;
import com.lorrefen.utils.span.KeywordsClickableSpan;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import stubs.evserver.EVServer;

import static org.junit.Assert.*;

public class RulesTest extends AppTestBase {
    /**
     * These fields are written on the HTTP server's handler thread and read by the test thread,
     * hence volatile.
     */
    private static volatile String sBody, sAuth, sQuery, sSent;
    /**
     * Holds the newest UpdateEvent; tests reset it to null to tell whether an event has been
     * posted since.
     */
    private final AtomicReference<StationBeanManager.UpdateEvent> mEvent = new AtomicReference<>();

    @Subscribe
    public void onUpdate(StationBeanManager.UpdateEvent e) {
        mEvent.set(e);
    }

    @Test
    public void clientEnvelopeHeadersAndErrors() throws Exception {
        // A server-side error reaches onFailure as the API path followed by the server's message.
        assertEquals("ERR /station_details 站点不存在", reply(api("/station_details", "OperatorID", "MA01", "StationID", "GZ999").post()));
        HttpServer raw = raw("{\"Ret\":0,\"Msg\":\"\",\"Data\":{\"A\":1}}");
        // Only the data object of a Ret 0 envelope reaches onSuccess. The param added after post
        // is missing from the body the server received.
        assertEquals("OK {\"A\":1}", reply(EVClient.api("/x").addToken("").addJsonParam("K", "v").post().addJsonParam("Late", 1)));
        // An empty token sends no Authorization header.
        assertNull(sAuth);
        assertEquals("{\"Data\":{\"K\":\"v\"}}", sSent);
        // With get, URL params go into the query string, and the token becomes a Bearer header.
        reply(EVClient.api("/x").addToken("t1").get().addURLParam("region", "赣州,章贡区"));
        assertEquals("Bearer t1 region=赣州,章贡区", sAuth + " " + sQuery);
        // HTML, an envelope without Data, and an empty body all end in onFailure with the API
        // path.
        for (String bad : new String[]{"<html>502 Bad Gateway</html>", "{\"Ret\":0}", ""}) {
            sBody = bad;
            assertTrue(bad, reply(EVClient.api("/x").post()).startsWith("ERR /x "));
        }
        raw.stop(0);
        // With the server gone, the call fails with the network-unavailable message.
        assertEquals("ERR /x 网络不可用，请检查网络设置", reply(EVClient.api("/x").post()));
        assertTrue(EVClient.networkToastError(null));
    }

    @Test
    public void stationParsedFromServerJson() throws Exception {
        JSONObject p1 = find(nearby(), "GZ001");
        StationBean b = StationBean.fromPOI(p1);
        assertEquals(Arrays.asList("公共", "正常使用", "公共机构", "24小时", "免费停车"), b.getStationTags());
        // Fast and slow counts are shown as free over total, here 1 of 2 each.
        assertEquals("闲1/共2 闲1/共2", b.getFastFreeCount() + b.getFastTotal() + " " + b.getSlowFreeCount() + b.getSlowTotal());
        // The server's raw distance shows in meters, while 2350 is shown as 2.4km with one
        // decimal.
        assertEquals("距离您" + p1.getLong("_distance") + "m | 赣州市章贡区长征大道1号", b.getDistanceAndPosition());
        p1.put("_distance", 2350);
        assertEquals("距离您2.4km | 赣州市章贡区长征大道1号", StationBean.fromPOI(p1).getDistanceAndPosition());
        // Passing false leaves the distance out, so only the address shows.
        assertEquals("赣州市章贡区长征大道1号", StationBean.fromPOI(p1, false).getDistanceAndPosition());
        // A POI without the station fields yields null instead of a bean.
        assertNull(StationBean.fromPOI(new JSONObject().put("Favourite", 0)));

        JSONObject ex = (JSONObject) call(api("/station_details", "OperatorID", "MA01", "StationID", "GZ001"));
        // The server's details for GZ001 raise no warning.
        assertEquals("", StationBean.fromDetails(ex).doubleCheckWarn());
        // now is the current hour in HHmmss form at minute 0, and next is the hour after it,
        // wrapping 23 to 00. The period starting now covers the present, so 0.80 + 0.40 gives a
        // unit fee of 1.20.
        String now = new SimpleDateFormat("HH0000").format(new Date());
        String next = String.format("%02d0000", (Integer.parseInt(now.substring(0, 2)) + 1) % 24);
        ex.put("ElectricityFee", policy(now, "0.80", next, "9.00")).put("ServiceFee", policy(now, "0.40", next, "9.00"));
        b = StationBean.fromDetails(ex);
        assertEquals("¥1.20 1.20", b.getUnitFee() + " " + b.getUnitFeeNumber());
        assertEquals("充电费:　0.80元/度　服务费:　0.40元/度", b.getPolicy());
        SimpleDateFormat hms = new SimpleDateFormat("HHmmss");
        long t = System.currentTimeMillis();
        // Both service periods have already started, 2 and 1 minutes ago. The later one, 0.40,
        // applies, so the unit fee is 1.20 again.
        ex.put("ServiceFee", policy(hms.format(new Date(t - 120000)), "9.00", hms.format(new Date(t - 60000)), "0.40"));
        ByteArrayOutputStream extra = new ByteArrayOutputStream();
        // Round-trips the bean through Java serialization; the fee and the policy text survive it.
        new ObjectOutputStream(extra).writeObject(StationBean.fromDetails(ex));
        b = (StationBean) new ObjectInputStream(new ByteArrayInputStream(extra.toByteArray())).readObject();
        assertEquals("¥1.20 充电费:　0.80元/度　服务费:　0.40元/度", b.getUnitFee() + " " + b.getPolicy());
        ex.remove("ServiceFee");
        // Without a service fee, the unit fee reads as unknown.
        assertEquals("未知", StationBean.fromDetails(ex).getUnitFee());

        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The hours are chosen to exclude the current hour: 00:00-01:00 from 2 o'clock on,
        // otherwise 03:00-04:00.
        ex.put("BusineHours", h >= 2 ? "00:00-01:00" : "03:00-04:00");
        assertEquals("不在营业时间内，", StationBean.fromDetails(ex).doubleCheckWarn());
        // Whole-day hours clear the warning.
        ex.put("BusineHours", "全天");
        assertEquals("", StationBean.fromDetails(ex).doubleCheckWarn());
        // Type 100 and status 6 each add their own clause to the warning.
        ex.put("StationType", 100).put("StationStatus", 6);
        assertEquals("站点类型为公交专用，站点状态为维护中，", StationBean.fromDetails(ex).doubleCheckWarn());
    }

    @Test
    public void managerEventsFavouriteSyncAndOperators() throws Exception {
        // Registering lets onUpdate capture manager events; the finally block unregisters even
        // when an assertion fails.
        EventBus.getDefault().register(this);
        try {
            signIn();
            fav("MA02", "GZ002");
            StationBeanManager m = StationBeanManager.getInstance();
            JSONArray pois = nearby();
            // An empty first reply, drained on the main looper, gives the manager a known empty
            // list.
            m.onSuccess("/stations_nearby", new JSONArray());
            ShadowLooper.idleMainLooper();
            // A reply delivered on another thread leaves the list unchanged until the main looper
            // runs.
            Thread reply = new Thread(() -> m.onSuccess("/stations_nearby", pois));
            reply.start();
            reply.join();
            assertEquals("stations replaced off the main thread", 0, m.getStations().size());
            ShadowLooper.idleMainLooper();
            assertFalse(mEvent.get().isFail());
            // GZ002 was made a favourite before the reply, so it comes back marked.
            assertEquals("[GZ002]", favs(m));
            mEvent.set(null);
            // A reply for another API posts no event and keeps the stations.
            m.onSuccess("/my_orders", new JSONArray());
            assertNull(mEvent.get());
            assertEquals(pois.length(), m.getStations().size());
            // JSON null as data produces a fail event.
            m.onSuccess("/stations_nearby", JSONObject.NULL);
            assertTrue(mEvent.get().isFail());

            m.onSuccess("/stations_nearby", pois);
            ShadowLooper.idleMainLooper();
            fav("MA03", "GZ003");
            JSONArray my = ((JSONObject) call(api("/my_favourites"))).getJSONArray("Stations");
            ArrayList<StationBean> list = new ArrayList<>();
            for (int i = 0; i < my.length(); i++) list.add(StationBean.fromFavourites(my.getJSONObject(i)));
            // Syncing with the server's favourites marks GZ002 and GZ003. An empty list clears
            // every mark, and the single-bean form sets one.
            m.syncFavouriteStatus(list);
            assertEquals("[GZ002, GZ003]", favs(m));
            m.syncFavouriteStatus(new ArrayList<>());
            assertEquals("[]", favs(m));
            m.syncFavouriteStatus(StationBean.fromPOI(find(pois, "GZ001")), true);
            assertEquals("[GZ001]", favs(m));

            // With the stub stopped, the manager turns the network failure into a fail event that
            // carries its reason.
            EVServer.stop();
            mEvent.set(null);
            EVClient.api("/stations_nearby").addURLParam("location", "25.8,114.9").post().call(m);
            waitFor("failure event", () -> mEvent.get() != null);
            assertEquals("网络不可用，请检查网络设置", mEvent.get().getFailReason());
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // Empty operator and power lists from the raw server empty the cached arrays.
        HttpServer raw = raw("{\"Ret\":0,\"Msg\":\"\",\"Data\":{\"Operators\":[],\"Power\":[]}}");
        StationBeanManager.api.getOperatorParams();
        waitFor("operators cleared", () -> StationBeanManager.getPowerValuesString().length == 0);
        raw.stop(0);
        // Back on the stub server, selected indexes map to IDs and values: operator indexes 2 and
        // 0 give MA03 and MA01, and power indexes 3 and 0 give 120 and 7.
        EVServer.start(0);
        StationBeanManager.api.getOperatorParams();
        waitFor("operators", () -> StationBeanManager.getPowerValuesString().length == 4);
        assertArrayEquals(new String[]{"赣南充电", "星驰充电", "绿能快充"}, StationBeanManager.getOperatorsName());
        assertArrayEquals(new String[]{"MA03", "MA01"}, StationBeanManager.getOperatorResultIDs(Arrays.asList(2, 0)));
        assertArrayEquals(new String[]{"7kW", "30kW", "60kW", "120kW"}, StationBeanManager.getPowerValuesString());
        assertArrayEquals(new int[]{120, 7}, StationBeanManager.getPowerResultValues(Arrays.asList(3, 0)));
    }

    @Test
    public void cityRegionRules() {
        try {
            // The list puts each district after its city, with names of the form district，city.
            CitiesApp.loadCitiesData(mContext);
            List<CityEntity> all = CitiesApp.getAllCitiesAndDistricts();
            int city = -1, district = -1;
            for (int i = 0; i < all.size(); i++) {
                if ("赣州".equals(all.get(i).getName())) city = i;
                if ("南康区，赣州".equals(all.get(i).getName())) district = i;
            }
            assertTrue(city >= 0 && district > city);
            // Choosing the district entry stores the city and district joined by a comma.
            CitiesApp.setCurrent(all.get(district).getName());
            assertEquals("赣州,南康区 南康区 当前：赣州南康区", CitiesApp.getCurrent() + " "
                    + CitiesApp.getCurrentDistrictWithAll() + " " + CitiesApp.getCurrentHeader());
            // A city alone leaves the district empty, and the with-all form falls back to 全城.
            CitiesApp.setCurrent("广州");
            assertEquals("广州  全城 当前：广州全城", CitiesApp.getCurrent() + " " + CitiesApp.getCurrentDistrict() + " "
                    + CitiesApp.getCurrentDistrictWithAll() + " " + CitiesApp.getCurrentHeader());
            assertEquals(Arrays.asList("全城", "章贡区", "南康区"), CitiesApp.getDistrictsName("赣州").subList(0, 3));

            // The trailing 市 is dropped from the located city, so 广州市 becomes 广州.
            CitiesApp.setLocated("广州市", "天河区");
            assertEquals("广州 广州天河区 true", CitiesApp.getLocatedCity() + " " + CitiesApp.getLocatedRegion() + " "
                    + CitiesApp.isTargetCity());
            CitiesApp.setCurrent("北京", null);
            assertFalse(CitiesApp.isTargetCity());
            // changeToLocated copies the located city and district into the current selection.
            CitiesApp.changeToLocated();
            assertEquals("广州,天河区", CitiesApp.getCurrent());
            CitiesApp.setLocated("赣州市", "章贡区");
            assertTrue(CitiesApp.isTargetCity());

            List<String> provinces = new ArrayList<>();
            ArrayList<ArrayList<String>> cities = new ArrayList<>();
            ArrayList<ArrayList<ArrayList<String>>> districts = new ArrayList<>();
            // Fills three parallel lists: provinces, then the cities of each province, then the
            // districts of each city.
            CitiesApp.fillPCDs(mContext, provinces, cities, districts);
            int p = provinces.indexOf("江西省");
            assertEquals(provinces.size(), districts.size());
            assertEquals("章贡区", districts.get(p).get(cities.get(p).indexOf("赣州市")).get(0));
        } finally {
            // Restores both the located and the current city so later tests see the default.
            CitiesApp.setLocated("赣州", "章贡区");
            CitiesApp.setCurrent("赣州", "章贡区");
        }
    }

    @Test
    public void signedInNeedsIdAndToken() throws Exception {
        signIn();
        String token = token();
        // The /profile data is reused below as sign-in input.
        JSONObject profile = (JSONObject) call(api("/profile"));
        UserBean.signOut();
        assertEquals("ERR /profile 请先登录", reply(api("/profile").post()));
        UserBean.signedIn(profile);
        assertFalse(UserBean.IsSignedIn());
        // A user ID of 0 counts as missing, even with a token.
        UserBean.signedIn(profile.put("UserID", 0).put("Token", token));
        assertFalse(UserBean.IsSignedIn());
        UserBean.signedIn(profile.put("UserID", 10001));
        assertEquals(token, token());
    }

    @Test
    public void keywordSpansMarkEveryMatch() {
        // 《服务协议》 appears at 3 and 19 and 《隐私政策》 at 10. Each click reports its keyword's index,
        // giving 0, 0 and 1.
        String text = "请阅读《服务协议》和《隐私政策》，同意《服务协议》后使用";
        List<Integer> hits = new ArrayList<>(), starts = new ArrayList<>();
        SpannableString s = KeywordsClickableSpan.build2(mContext, text, "《服务协议》", "《隐私政策》", (v, pos) -> hits.add(pos));
        for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
            starts.add(s.getSpanStart(span));
            span.onClick(null);
        }
        Collections.sort(starts);
        Collections.sort(hits);
        assertEquals("[3, 10, 19] [0, 0, 1]", starts + " " + hits);
        // An empty first keyword marks nothing, and a span whose listener is null can still be
        // clicked.
        s = KeywordsClickableSpan.build2(mContext, text, "", "《隐私政策》", null);
        ClickableSpan[] spans = s.getSpans(0, s.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(null);
    }

    @Test
    public void navigateAsksFirstForWarnedStation() throws Exception {
        Activity a = open(Activity.class, null);
        JSONObject bus = find(nearby(), "GZ004");
        // Full-day hours leave the bus-only type as the only warning in the prompt.
        bus.getJSONObject("Extra").put("BusineHours", "00:00-24:00");
        NavigateApp.show(a, StationBean.fromPOI(bus));
        View confirm = dialogView();
        assertEquals("充电站站点类型为公交专用，是否继续前往？", ((TextView) confirm.findViewById(R.id.tv_msg)).getText().toString());
        // Confirming opens a second dialog with the map choices.
        confirm.findViewById(R.id.tv_btn_ok).performClick();
        assertNotNull(dialogView().findViewById(R.id.tv_map_amap));
    }

    private static View dialogView() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
    }

    private static String token() {
        return UserBean.getCurrent().getToken();
    }

    private static EVClient api(String path, Object... kv) {
        EVClient c = EVClient.api(path).addToken(token());
        // kv alternates key and value, so it needs an even length.
        for (int i = 0; i < kv.length; i += 2) c.addJsonParam((String) kv[i], kv[i + 1]);
        return c;
    }

    private static void fav(String op, String id) {
        call(api("/favourite", "OperatorID", op, "StationID", id));
    }

    private static JSONArray nearby() {
        // The location and radius cover the stations around the default city, and a page size of
        // 200 fetches them in one page.
        return (JSONArray) call(api("/stations_nearby").addURLParam("location", "25.815308,114.926059")
                .addURLParam("radius", "5000").addURLParam("page_size", "200"));
    }

    private static JSONObject find(JSONArray pois, String id) throws Exception {
        // Matches on Extra.StationID and fails the test when the ID is missing.
        for (int i = 0; i < pois.length(); i++)
            if (pois.getJSONObject(i).getJSONObject("Extra").getString("StationID").equals(id)) return pois.getJSONObject(i);
        throw new AssertionError("no " + id);
    }

    private static String favs(StationBeanManager m) {
        List<String> ids = new ArrayList<>();
        // Gives the sorted IDs of the stations flagged as favourite, as a list string such as
        // [GZ002, GZ003].
        for (StationBean b : m.getStations()) if (b.getFavourite()) ids.add(b.getStationID());
        Collections.sort(ids);
        return ids.toString();
    }

    private static String policy(String t1, String p1, String t2, String p2) throws Exception {
        // Builds two fee periods as a JSON array string, each with a start time and a price.
        return new JSONArray().put(new JSONObject().put("StartTime", t1).put("Price", p1))
                .put(new JSONObject().put("StartTime", t2).put("Price", p2)).toString();
    }

    /** "OK data" or "ERR api message". */
    private static String reply(EVClient client) {
        AtomicReference<String> r = new AtomicReference<>();
        client.call(new EVClient.Response() {
            @Override
            public void onSuccess(String api, Object data) {
                r.set("OK " + data);
            }

            @Override
            public void onFailure(String api, String error) {
                r.set("ERR " + api + " " + error);
            }
        });
        // Blocks until a callback has stored its string.
        waitFor("reply", () -> r.get() != null);
        return r.get();
    }

    /** Points EVClient at a loopback server answering sBody and recording the request. */
    private static HttpServer raw(String body) throws Exception {
        sBody = body;
        // Port 0 lets the system choose a free port, bound to loopback only.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            sAuth = ex.getRequestHeaders().getFirst("Authorization");
            sQuery = ex.getRequestURI().getQuery();
            // The start-of-input delimiter reads the whole body as one token, and an empty body
            // gives an empty string.
            Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            sSent = in.hasNext() ? in.next() : "";
            byte[] b = sBody.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which is used when sBody is empty;
            // 0 would mean a chunked body.
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        // Uses the port the system chose.
        System.setProperty("evclient.server", "http://127.0.0.1:" + s.getAddress().getPort());
        return s;
    }
}
