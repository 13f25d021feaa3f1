// Stand-in for the app's own server (EVClient's SERVER) and for Qiniu storage (form upload + public file URLs):
// a loopback HTTP server doing the work on in-memory data seeded from evserver/data.json.
package stubs.evserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EVServer {
    public static final String API = "/evuser/v001";
    /** The settings read by EVClient (API base) and QiNiuBean (upload host); start() sets both. */
    public static final String SERVER_PROP = "evclient.server", UPHOST_PROP = "qiniu.upload.host";
    private static final String AK = "evstub", SK = UUID.randomUUID().toString();
    private static final String[] SD = {"OperatorID", "StationID", "StationName", "AreaCode", "Address", "ServiceTel",
            "StationType", "StationStatus", "StationLat", "StationLng", "Construction", "Pictures", "ParkInfo",
            "BusineHours", "ParkFee", "Payment"};
    private static final String[] BUCKETS = {"avatar", "comment", "feedback"};

    private static HttpServer sServer;
    private static ExecutorService sPool;
    private static String sBase;
    private static JSONObject sSeed;
    private static final Map<String, JSONObject> sStations = new HashMap<>();
    private static final Map<Long, JSONObject> sUsers = new HashMap<>();
    private static final Map<String, long[]> sTokens = new HashMap<>();
    private static final Map<String, String> sBindTokens = new HashMap<>();
    private static final Map<String, String[]> sSms = new HashMap<>();
    private static final Map<Long, List<String>> sFavourites = new HashMap<>();
    private static final Map<String, byte[]> sFiles = new HashMap<>();
    private static final List<JSONObject> sComments = new ArrayList<>(), sFeedback = new ArrayList<>();
    private static final Random sRandom = new Random();

    static class Fail extends RuntimeException {
        final int ret;

        Fail(int ret, String msg) {
            super(msg);
            this.ret = ret;
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) with fresh seed data; returns the port. */
    public static synchronized int start(int port) throws Exception {
        stop();
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = sServer.getAddress().getPort();
        sBase = "http://127.0.0.1:" + port;
        load();
        sServer.createContext("/", EVServer::handle);
        sServer.setExecutor(sPool = Executors.newCachedThreadPool());
        sServer.start();
        System.setProperty(SERVER_PROP, sBase + API);
        System.setProperty(UPHOST_PROP, "127.0.0.1:" + port);
        System.out.println("[evserver] " + sBase + API + " (-D" + SERVER_PROP + "=" + sBase + API
                + " -D" + UPHOST_PROP + "=127.0.0.1:" + port + ")");
        return port;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sPool.shutdownNow();
            sServer = null;
        }
    }

    public static String url() {
        return sBase;
    }

    /** The last SMS code made for this mobile by /send_sms_code, or null. */
    public static synchronized String smsCode(String mobile) {
        String[] c = sSms.get(mobile);
        return c == null ? null : c[0];
    }

    private static void load() throws Exception {
        sSeed = new JSONObject(new String(read(EVServer.class.getResourceAsStream("/evserver/data.json")),
                StandardCharsets.UTF_8).replace("{files}", sBase + "/files"));
        sStations.clear();
        sUsers.clear();
        sTokens.clear();
        sBindTokens.clear();
        sSms.clear();
        sFavourites.clear();
        sFiles.clear();
        sComments.clear();
        sFeedback.clear();
        for (JSONObject o : list(sSeed.getJSONArray("Stations"))) sStations.put(o.getString("StationID"), o);
        for (JSONObject o : list(sSeed.getJSONArray("Users"))) sUsers.put(o.getLong("UserID"), o);
        sComments.addAll(list(sSeed.getJSONArray("Comments")));
        JSONObject favs = sSeed.getJSONObject("Favourites");
        for (Iterator<String> it = favs.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONArray a = favs.getJSONArray(k);
            List<String> l = favs(Long.parseLong(k));
            for (int i = 0; i < a.length(); i++) l.add(a.getString(i));
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = read(ex.getRequestBody());
            if (path.startsWith(API + "/")) {
                api(ex, path.substring(API.length()), body);
            } else if (path.startsWith("/files/")) {
                String key = path.substring(7);
                byte[] f;
                synchronized (EVServer.class) {
                    f = sFiles.get(key);
                }
                InputStream in = f == null ? EVServer.class.getResourceAsStream("/evserver/files/" + key) : null;
                if (in != null) f = read(in);
                // An uploaded file is served as image/jpeg unless its key ends in .png or .html,
                // while Qiniu serves a file with the MIME type it stored at upload.
                send(ex, f == null ? 404 : 200, key.endsWith(".png") ? "image/png" : key.endsWith(".html")
                        ? "text/html; charset=utf-8" : "image/jpeg", f == null ? new byte[0] : f);
            } else if ("POST".equals(ex.getRequestMethod())) {
                upload(ex, body);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void api(HttpExchange ex, String path, byte[] body) throws Exception {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
        }
        JSONObject d = body.length == 0 ? null : new JSONObject(new String(body, StandardCharsets.UTF_8)).optJSONObject("Data");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JSONObject r = new JSONObject().put("Ret", 0).put("Msg", "");
        synchronized (EVServer.class) {
            long[] t = auth == null ? null : sTokens.get(auth.replaceFirst("^Bearer ", ""));
            Long uid = t != null && t[1] > now() / 1000 ? t[0] : null;
            try {
                Object data = call(path, q, d == null ? new JSONObject() : d, uid);
                r.put("Data", data == null ? JSONObject.NULL : data);
            } catch (Fail f) {
                r.put("Ret", f.ret).put("Msg", f.getMessage()).put("Data", JSONObject.NULL);
            } catch (Exception e) {
                r.put("Ret", 500).put("Msg", "请求错误: " + e.getMessage()).put("Data", JSONObject.NULL);
            }
        }
        send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Object call(String path, Map<String, String> q, JSONObject d, Long uid) throws Exception {
        switch (path) {
            case "/operators":
                return new JSONObject().put("Operators", sSeed.getJSONArray("Operators")).put("Power", sSeed.getJSONArray("Power"));
            case "/service_tel":
                return new JSONObject().put("ServiceTel", sSeed.getString("ServiceTel"));
            case "/jump_to": {
                for (JSONObject o : list(sSeed.getJSONArray("QRCodes")))
                    if (o.getString("Code").equals(d.optString("Code")))
                        return new JSONObject().put("OriginalID", o.optString("OriginalID"))
                                .put("PathParam", o.optString("PathParam")).put("H5Pattern", o.optString("H5Pattern"));
                throw new Fail(1, "无法识别的二维码");
            }
            case "/stations_nearby": {
                double[] c = latLng(q.get("location"));
                String ob = q.get("orderby");
                double[] o = ob != null && ob.startsWith("distance(") ? latLng(ob.substring(9, ob.length() - 1)) : c;
                double radius = Double.parseDouble(q.containsKey("radius") ? q.get("radius") : "5000");
                List<JSONObject> r = new ArrayList<>();
                for (JSONObject st : sStations.values())
                    if (dist(c, st) <= radius && in(d.opt("ParkFee"), st.get("ParkFeeType"))
                            && in(d.opt("StationType"), st.get("StationType")) && in(d.opt("StationStatus"), st.get("StationStatus"))
                            && in(d.opt("Construction"), st.get("Construction")) && in(d.opt("Operator"), st.get("OperatorID"))
                            && conn(st, d.opt("Power"), "Power") && conn(st, d.opt("ChargingType"), "Type"))
                        r.add(st);
                r.sort((a, b) -> Double.compare(dist(o, a), dist(o, b)));
                return pois(r, o, uid, q);
            }
            case "/stations_region": {
                String[] rg = (q.containsKey("region") ? q.get("region") : "").split(",", -1);
                String district = rg.length > 1 && !"null".equals(rg[1]) ? rg[1] : "", kw = q.containsKey("keyword") ? q.get("keyword") : "";
                List<JSONObject> r = new ArrayList<>();
                for (JSONObject st : list(sSeed.getJSONArray("Stations")))
                    if (city(st.getString("City")).equals(city(rg[0])) && (district.isEmpty() || district.equals(st.getString("District")))
                            && (st.getString("StationName").contains(kw) || st.getString("Address").contains(kw)))
                        r.add(st);
                return pois(r, null, uid, q);
            }
            case "/station_details":
                return sd(station(d));
            case "/station_connectors": {
                JSONArray a = new JSONArray();
                for (JSONObject c : list(station(d).getJSONArray("Connectors"))) {
                    int type = c.getInt("Type"), status = c.getInt("Status"), vu = type == 1 ? 750 : type == 2 ? 380 : 220;
                    a.put(new JSONObject().put("ConnectorID", c.getString("ID")).put("ConnectorName", c.getString("Name"))
                            .put("ConnectorType", type == 1 ? 4 : 3).put("VoltageUpperLimits", vu).put("VoltageLowerLimits", type == 1 ? 200 : vu)
                            .put("Current", Math.round(c.getDouble("Power") * 1000 / vu)).put("Power", c.getDouble("Power"))
                            .put("ParkNo", String.valueOf(a.length() + 1)).put("NationalStandard", 2).put("Status", status)
                            .put("ParkStatus", status == 0 ? 0 : status == 1 ? 10 : 50).put("LockStatus", 0).put("IsFast", type != 3));
                }
                return new JSONObject().put("All", a);
            }
            case "/station_comments": {
                JSONObject st = station(d);
                List<JSONObject> r = new ArrayList<>();
                for (JSONObject c : sComments) if (c.getString("StationID").equals(st.getString("StationID"))) r.add(0, comment(c));
                JSONObject out = new JSONObject();
                return out.put("Comments", page(r, d, out));
            }
            case "/comment_tags":
                return sSeed.getJSONArray("CommentTags");
            case "/comment": {
                JSONObject st = station(d), u = user(uid);
                if (d.optString("Content").trim().isEmpty()) throw new Fail(1, "评论内容不能为空");
                JSONObject c = new JSONObject().put("CommentID", sComments.size() + 1).put("StationID", st.getString("StationID"))
                        .put("UserID", u.getLong("UserID")).put("Mark", d.optDouble("Mark", 5)).put("Content", d.getString("Content"))
                        .put("Pictures", d.has("Pictures") ? d.getJSONArray("Pictures") : new JSONArray()).put("PostTime", time("yyyy-MM-dd HH:mm"));
                sComments.add(c);
                return comment(c);
            }
            case "/qn_token": {
                user(uid);
                int scope = d.optInt("Scope");
                if (scope < 1 || scope > 3) throw new Fail(1, "上传类型错误");
                long deadline = now() / 1000 + 3600;
                String policy = b64(new JSONObject().put("scope", BUCKETS[scope - 1]).put("deadline", deadline).toString().getBytes(StandardCharsets.UTF_8));
                return new JSONObject().put("Token", AK + ":" + sign(policy) + ":" + policy).put("Url", sBase + "/files").put("Exp", deadline);
            }
            case "/update_profile": {
                JSONObject u = user(uid);
                if (d.has("NickName")) {
                    String nick = d.getString("NickName").trim();
                    if (nick.isEmpty() || nick.length() > 12) throw new Fail(1, "昵称长度应为1-12个字符");
                    u.put("NickName", nick);
                }
                if (d.has("Avatar")) u.put("Avatar", d.getString("Avatar"));
                return profile(u);
            }
            case "/profile":
                return profile(user(uid));
            case "/certification": {
                JSONObject u = user(uid);
                if (d.optString("RealName").trim().isEmpty() || d.optString("IDNumber").trim().isEmpty()
                        || d.optInt("IDType") < 1 || d.optInt("IDType") > 4 || d.optInt("Gender") < 1 || d.optInt("Gender") > 2)
                    throw new Fail(1, "请完整填写认证信息");
                u.put("Certification", d).put("Gender", d.getInt("Gender"));
                return profile(u);
            }
            case "/feedback": {
                JSONObject u = user(uid);
                if (d.optString("Content").trim().isEmpty()) throw new Fail(1, "反馈内容不能为空");
                sFeedback.add(new JSONObject().put("UserID", u.getLong("UserID")).put("Content", d.getString("Content"))
                        .put("Pictures", d.optJSONArray("Pictures")).put("Time", time("yyyy-MM-dd HH:mm:ss")));
                return null;
            }
            case "/send_sms_code": {
                String mobile = d.optString("Mobile");
                if (!mobile.matches("1\\d{10}")) throw new Fail(1, "手机号码错误");
                String code = String.format("%06d", sRandom.nextInt(1000000));
                sSms.put(mobile, new String[]{code, String.valueOf(now() + 5 * 60 * 1000)});
                System.out.println("[evserver] 短信验证码 " + mobile + ": " + code);
                return null;
            }
            case "/login": {
                JSONObject u = byMobile(d);
                u.put("Region", d.optString("Region")).put("Device", d.optString("Device")).put("DeviceID", d.optString("DeviceID"));
                return login(u);
            }
            case "/wx_login": {
                String code = d.optString("Code");
                if (code.isEmpty()) throw new Fail(1, "微信授权失败");
                for (JSONObject u : sUsers.values()) if (code.equals(u.optString("WxCode"))) return login(u);
                String bind = UUID.randomUUID().toString().replace("-", "");
                sBindTokens.put(bind, code);
                return new JSONObject().put("BindToken", bind);
            }
            case "/wx_bind": {
                String code = sBindTokens.get(d.optString("BindToken"));
                if (code == null) throw new Fail(1, "绑定已失效，请重新微信登录");
                JSONObject u = byMobile(d);
                sBindTokens.remove(d.optString("BindToken"));
                return login(u.put("WxCode", code));
            }
            case "/favourite":
            case "/favourite_cancel": {
                List<String> f = favs(user(uid).getLong("UserID"));
                String id = station(d).getString("StationID");
                f.remove(id);
                if (path.equals("/favourite")) f.add(0, id);
                return null;
            }
            case "/my_favourites": {
                List<JSONObject> r = new ArrayList<>();
                for (String id : favs(user(uid).getLong("UserID"))) {
                    JSONObject st = sStations.get(id);
                    r.add(new JSONObject().put("Extra", sd(st)).put("FastFreeCount", count(st, true, true)).put("SlowFreeCount", count(st, false, true)));
                }
                JSONObject out = new JSONObject();
                return out.put("Stations", page(r, d, out));
            }
            case "/road_book":
                return new JSONObject().put("SiteGuide", station(d).optString("SiteGuide"));
            case "/recommend": {
                double[] o = {d.getDouble("Lat"), d.getDouble("Lng")};
                List<JSONObject> recs = list(sSeed.getJSONArray("Recommends"));
                recs.sort((a, b) -> Double.compare(dist(o, sStations.get(a.optString("StationID"))), dist(o, sStations.get(b.optString("StationID")))));
                JSONArray a = new JSONArray();
                for (JSONObject rec : recs)
                    a.put(poi(sStations.get(rec.getString("StationID")), o, uid).put("Tags", rec.getJSONArray("Tags")));
                return new JSONObject().put("Recommends", a);
            }
            case "/my_orders": {
                long id = user(uid).getLong("UserID");
                List<JSONObject> r = new ArrayList<>();
                for (JSONObject o : list(sSeed.getJSONArray("Orders")))
                    if (o.getLong("UserID") == id) {
                        JSONObject st = sStations.get(o.getString("StationID")), out = new JSONObject(o.toString());
                        for (JSONObject c : list(st.getJSONArray("Connectors")))
                            if (c.getString("ID").equals(o.getString("ConnectorID"))) out.put("ConnectorName", c.getString("Name"));
                        r.add(out.put("OperatorID", st.getString("OperatorID")).put("StationName", st.getString("StationName"))
                                .put("Pictures", st.getJSONArray("Pictures")));
                    }
                r.sort((a, b) -> b.optString("StartTime").compareTo(a.optString("StartTime")));
                JSONObject out = new JSONObject();
                return out.put("Orders", page(r, d, out));
            }
            default:
                throw new Fail(404, "接口不存在: " + path);
        }
    }

    private static void upload(HttpExchange ex, byte[] body) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> f = new HashMap<>();
        if (type != null && type.contains("boundary=")) {
            String b = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(b))) {
                int h = part.indexOf("\r\n\r\n"), n = part.indexOf("name=\"");
                if (h < 0 || n < 0 || n > h) continue;
                f.put(part.substring(n + 6, part.indexOf('"', n + 6)), part.substring(h + 4, Math.max(h + 4, part.length() - 2)));
            }
        }
        String[] t = f.containsKey("token") ? f.get("token").split(":") : new String[0];
        JSONObject policy = t.length == 3 && t[0].equals(AK) && t[1].equals(sign(t[2]))
                ? new JSONObject(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8)) : null;
        String reply;
        int code = 200;
        if (policy == null || policy.getLong("deadline") < now() / 1000 || !f.containsKey("file")) {
            code = 401;
            reply = new JSONObject().put("error", policy == null ? "bad token" : "expired token or no file").toString();
        } else {
            byte[] data = f.get("file").getBytes(StandardCharsets.ISO_8859_1);
            // Without a key field, Qiniu names the file by its content hash, while this stub uses
            // the bucket name, a dash and the SHA-1 hex of the data.
            StringBuilder key = new StringBuilder(f.containsKey("key") ? f.get("key") : policy.getString("scope") + "-");
            if (!f.containsKey("key"))
                for (byte x : MessageDigest.getInstance("SHA-1").digest(data)) key.append(String.format("%02x", x));
            synchronized (EVServer.class) {
                sFiles.put(key.toString(), data);
            }
            // The hash in this reply repeats the key, while Qiniu returns the file's own content
            // hash (its etag) there.
            reply = new JSONObject().put("key", key.toString()).put("hash", key.toString()).toString();
        }
        ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        send(ex, code, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject station(JSONObject d) {
        JSONObject st = sStations.get(d.optString("StationID"));
        if (st == null || !st.optString("OperatorID").equals(d.optString("OperatorID"))) throw new Fail(1, "站点不存在");
        return st;
    }

    private static JSONObject user(Long uid) {
        if (uid == null) throw new Fail(401, "请先登录");
        return sUsers.get(uid);
    }

    private static List<String> favs(long uid) {
        if (!sFavourites.containsKey(uid)) sFavourites.put(uid, new ArrayList<>());
        return sFavourites.get(uid);
    }

    /** Checks the SMS code for d's Mobile and returns that mobile's user, made on first sign-in. */
    private static JSONObject byMobile(JSONObject d) throws Exception {
        String mobile = d.optString("Mobile");
        String[] c = sSms.get(mobile);
        if (c == null || !c[0].equals(d.optString("SmsCode")) || Long.parseLong(c[1]) < now())
            throw new Fail(1, "验证码错误或已过期");
        sSms.remove(mobile);
        for (JSONObject u : sUsers.values()) if (mobile.equals(u.optString("Mobile"))) return u;
        long id = 10001;
        while (sUsers.containsKey(id)) id++;
        JSONObject u = new JSONObject().put("UserID", id).put("Mobile", mobile).put("NickName", "用户" + mobile.substring(7))
                .put("Avatar", "").put("Gender", 0).put("RegTime", time("yyyy-MM-dd HH:mm:ss"));
        sUsers.put(id, u);
        return u;
    }

    private static JSONObject profile(JSONObject u) throws Exception {
        return new JSONObject().put("UserID", u.getLong("UserID")).put("NickName", u.getString("NickName"))
                .put("Avatar", u.getString("Avatar")).put("Gender", u.getInt("Gender")).put("RegTime", u.getString("RegTime"));
    }

    private static JSONObject login(JSONObject u) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        long exp = now() / 1000 + 30L * 24 * 3600;
        sTokens.put(token, new long[]{u.getLong("UserID"), exp});
        return profile(u).put("Token", token).put("Exp", exp);
    }

    private static JSONObject comment(JSONObject c) throws Exception {
        JSONObject u = sUsers.get(c.getLong("UserID"));
        return new JSONObject().put("CommentID", c.getLong("CommentID")).put("Station", sStations.get(c.getString("StationID")).getString("StationName"))
                .put("NickName", u.getString("NickName")).put("Avatar", u.getString("Avatar")).put("Content", c.getString("Content"))
                .put("Mark", c.getDouble("Mark")).put("PostTime", c.getString("PostTime")).put("Pictures", c.getJSONArray("Pictures"));
    }

    /** Station details: the stored fields plus operator name, 24 hourly fees and connector counts. */
    private static JSONObject sd(JSONObject st) throws Exception {
        JSONObject s = new JSONObject();
        for (String k : SD) s.put(k, st.opt(k));
        for (JSONObject o : list(sSeed.getJSONArray("Operators")))
            if (o.getString("OperatorID").equals(st.getString("OperatorID"))) s.put("OperatorName", o.getString("OperatorName"));
        JSONArray fees = st.getJSONArray("Fees"), elec = new JSONArray(), service = new JSONArray();
        for (int h = 0; h < 24; h++) {
            JSONArray f = fees.getJSONArray(0);
            for (int i = 0; i < fees.length(); i++) if (fees.getJSONArray(i).getInt(0) <= h) f = fees.getJSONArray(i);
            String start = String.format("%02d0000", h);
            elec.put(new JSONObject().put("StartTime", start).put("Price", String.format(Locale.US, "%.2f", f.getDouble(1))));
            service.put(new JSONObject().put("StartTime", start).put("Price", String.format(Locale.US, "%.2f", f.getDouble(2))));
        }
        return s.put("ElectricityFee", elec.toString()).put("ServiceFee", service.toString())
                .put("FastCount", count(st, true, false)).put("SlowCount", count(st, false, false));
    }

    private static JSONObject poi(JSONObject st, double[] o, Long uid) throws Exception {
        JSONObject p = new JSONObject().put("Extra", sd(st))
                .put("Favourite", uid != null && favs(uid).contains(st.getString("StationID")) ? 1 : 0)
                .put("StationTags", st.getJSONArray("Tags")).put("FastFreeCount", count(st, true, true)).put("SlowFreeCount", count(st, false, true));
        return o == null ? p : p.put("_distance", Math.round(dist(o, st)));
    }

    private static JSONArray pois(List<JSONObject> r, double[] o, Long uid, Map<String, String> q) throws Exception {
        JSONArray a = new JSONArray();
        int max = q.containsKey("page_size") ? Integer.parseInt(q.get("page_size")) : r.size();
        for (JSONObject st : r) if (a.length() < max) a.put(poi(st, o, uid));
        return a;
    }

    private static JSONArray page(List<JSONObject> all, JSONObject d, JSONObject out) throws Exception {
        int size = Math.max(1, d.optInt("PageSize", all.size())), no = Math.max(1, d.optInt("PageNo", 1));
        out.put("PageCount", (all.size() + size - 1) / size);
        JSONArray a = new JSONArray();
        for (int i = (no - 1) * size; i < Math.min(all.size(), no * size); i++) a.put(all.get(i));
        return a;
    }

    private static int count(JSONObject st, boolean fast, boolean free) throws Exception {
        int n = 0;
        for (JSONObject c : list(st.getJSONArray("Connectors")))
            if ((c.getInt("Type") != 3) == fast && (!free || c.getInt("Status") == 1)) n++;
        return n;
    }

    /** A filter value or array (absent: no filter) against a value, as text. */
    private static boolean in(Object filter, Object v) throws Exception {
        if (filter == null) return true;
        if (!(filter instanceof JSONArray)) return String.valueOf(filter).equals(String.valueOf(v));
        for (int i = 0; i < ((JSONArray) filter).length(); i++) if (in(((JSONArray) filter).get(i), v)) return true;
        return false;
    }

    private static boolean conn(JSONObject st, Object filter, String field) throws Exception {
        if (filter == null) return true;
        for (JSONObject c : list(st.getJSONArray("Connectors"))) if (in(filter, c.get(field))) return true;
        return false;
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    private static double dist(double[] p, JSONObject st) {
        double la1 = Math.toRadians(p[0]), la2 = Math.toRadians(st.optDouble("StationLat"));
        double dla = la2 - la1, dlo = Math.toRadians(st.optDouble("StationLng") - p[1]);
        double h = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String city(String c) {
        return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
    }

    private static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static long now() {
        return new Date().getTime();
    }

    private static String time(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().encodeToString(b);
    }

    private static String sign(String s) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SK.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return b64(mac.doFinal(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }
}
