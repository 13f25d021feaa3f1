/*
 * Exercises the station details screen and the screens it leads to: pile lists and pile details,
 * photo preview, road book, map-app navigation, the service phone, favourites, WeChat sharing,
 * writing a comment, and the QR scan buttons on MainActivity. Each test gets a real station from
 * the stub server through station, opens its details with details, and then reads the resulting
 * views or the next started Intent. The static helpers defined after the tests (list, tab, idle,
 * follow, details, station) are shared with StationRulesTest, and they hold the usual call order:
 * a bean is held in StationBeanManager before its key is put into an Intent. Scanning needs the
 * permission grant first, then a generated QR image named in the "hms.scan.image" system property,
 * and finally the scan result delivered back to MainActivity.
 */
package com.lorrefen.chargingpile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.data.StationBeanManager;
import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.utils.evserver.EVClient;
import com.zhihu.matisse.ui.MatisseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.function.IntBinaryOperator;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import stubs.evserver.EVServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StationJobsTest extends AppTestBase {
    @Test
    public void stationDetailsShowDetailsPilesAndComments() {
        StationDetailsActivity a = details(station("章贡区政府"));
        assertEquals("章贡区政府充电站", text(a, R.id.tv_details_station_name));
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The unit fee depends on the local hour: from 8 up to but not including 22 it is 1.55,
        // otherwise 0.85; at 21:59 the hour is 21 and the fee is 1.55, and at 22:00 it is 0.85.
        assertEquals(h >= 8 && h < 22 ? "1.55" : "0.85", text(a, R.id.tv_station_unit_fee));
        // The free count and the slow total are shown as separate texts, so each is checked in its
        // own view.
        assertEquals("闲1", text(a, R.id.tv_piles_free_count));
        assertEquals("/共2", text(a, R.id.tv_piles_slow_total));
        RecyclerView piles = list(a, R.id.rv_piles_list, 4);
        RecyclerView comments = list(a, R.id.rv_station_comments_list, 3);
        tab(a, 1);
        assertEquals("1号直流桩", text(piles.getChildAt(0), R.id.tv_pile_short_name));
        tab(a, 2);
        assertEquals("4号桩故障，其他正常", text(comments.getChildAt(0), R.id.tv_comment_content));
        // The row of the comment with a picture, reused for one without: no picture stays.
        comments.scrollToPosition(2);
        idle();
        RecyclerView.ViewHolder withPicture = comments.findViewHolderForAdapterPosition(2);
        assertEquals(View.VISIBLE, withPicture.itemView.findViewById(R.id.iv_comment_img0).getVisibility());
        comments.getAdapter().bindViewHolder(withPicture, 0);
        assertEquals(View.GONE, withPicture.itemView.findViewById(R.id.iv_comment_img0).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_fab_write_comment).getVisibility());
    }

    @Test
    public void pileRowOpensPileDetails() {
        StationDetailsActivity a = details(station("章贡区政府"));
        RecyclerView piles = list(a, R.id.rv_piles_list, 4);
        tab(a, 1);
        a.findViewById(R.id.cl_tab_slow).performClick();
        idle();
        // Choosing the slow tab narrows the four piles to two, and the first of those is the one
        // opened next.
        assertEquals(2, piles.getAdapter().getItemCount());
        piles.getChildAt(0).performClick();
        Activity p = follow(a, PileDetailsActivity.class);
        assertEquals("3号交流桩", text(p, R.id.tv_pile_short_name));
        assertEquals("终端编号：GZ001-03", text(p, R.id.tv_pile_code));
        assertEquals(View.VISIBLE, p.findViewById(R.id.tv_pile_tag_slow).getVisibility());
    }

    @Test
    public void stationPhotoOpensPreview() {
        StationDetailsActivity a = details(station("章贡区政府"));
        RecyclerView images = a.findViewById(R.id.rv_details_station_images);
        images.getChildAt(0).performClick();
        Activity p = follow(a, ImagePreviewActivity.class);
        // The preview receives the full image URL built from the stub server's base address, and a
        // single photo gives the page text 1/1.
        assertEquals(EVServer.url() + "/files/station.png", p.getIntent().getStringExtra("current"));
        assertEquals("1/1", text(p, R.id.page));
        // Tapping the picture closes the preview.
        p.findViewById(R.id.image_show).performClick();
        assertTrue(p.isFinishing());
    }

    @Test
    public void roadBookShowsSiteGuide() throws Exception {
        StationDetailsActivity a = details(station("章贡区政府"));
        a.findViewById(R.id.ll_btn_road_book).performClick();
        Activity r;
        synchronized (EVServer.class) { // the server's reply waits until the screen is up
            r = follow(a, RoadBookActivity.class);
        }
        RecyclerView rv = r.findViewById(R.id.rv_road_book_content);
        // Sleeps in 5 ms steps until something is queued on the main looper, with a 15 second
        // limit, so the reply has arrived but has not yet run.
        for (long end = System.currentTimeMillis() + 15000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) Thread.sleep(5);
        assertEquals(0, rv.getAdapter().getItemCount()); // the reply reaches the list only on the main thread
        // Once the looper runs, the two guide rows appear.
        list(r, R.id.rv_road_book_content, 2);
        assertEquals("从长征大道正门进入，右转地面停车场东侧即到。", text(rv.getChildAt(0), R.id.tv_book_desc));
    }

    @Test
    public void navigateOpensChosenMapApp() throws Exception {
        // Fetches the raw POI so that its station name can be changed before the bean is built
        // from it.
        JSONObject poi = ((JSONArray) call(EVClient.api("/stations_region").get().addURLParam("region", "赣州,章贡区")
                .addURLParam("keyword", "章贡区政府"))).getJSONObject(0);
        // The name contains '#' and '&' so that each URI must encode it; without encoding, '&'
        // would split the query parameter and '#' would start a fragment, and getQueryParameter
        // would no longer return the full name.
        String name = "章贡区政府 #2&3";
        poi.getJSONObject("Extra").put("StationName", name);
        StationDetailsActivity a = details(StationBean.fromPOI(poi, false));
        a.findViewById(R.id.ll_btn_navigate).performClick();
        click(dialog(), R.id.tv_map_tencent);
        // With no map app installed, picking one only shows a toast and starts nothing.
        assertEquals("没有安装腾讯地图", toast());
        assertNull(next(a));
        // Each row lists the package to install, the dialog button's id name, the expected URI
        // prefix, the query parameter names separated by spaces, and their expected decoded values
        // joined by spaces.
        String[][] apps = {{"com.tencent.map", "tv_map_tencent", "qqmap://map/routeplan?", "to tocoord policy", name + " 25.8197,114.9318 0"},
                {"com.autonavi.minimap", "tv_map_amap", "amapuri://route/plan/?", "dlat dlon dname dev", "25.8197 114.9318 " + name + " 0"},
                {"com.baidu.BaiduMap", "tv_map_baidu", "baidumap://map/direction?", "destination mode", "latlng:25.8197,114.9318|name:" + name + " driving"}};
        for (String[] app : apps) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            // Installed packages accumulate, so later rounds run with the earlier apps still
            // present.
            shadowOf(a.getPackageManager()).installPackage(info);
            a.findViewById(R.id.ll_btn_navigate).performClick();
            // Turns the id name from the table into a resource id at run time.
            click(dialog(), a.getResources().getIdentifier(app[1], "id", a.getPackageName()));
            Uri uri = next(a).getData();
            assertTrue(uri.toString(), uri.toString().startsWith(app[2]));
            // For example, the Tencent row reads to, tocoord and policy, and their values joined
            // by spaces must equal the name, the coordinate pair and 0.
            assertEquals(app[4], Arrays.stream(app[3].split(" ")).map(uri::getQueryParameter).collect(Collectors.joining(" ")));
        }
    }

    @Test
    public void servicePhoneDials() {
        StationDetailsActivity a = details(station("章贡区政府"));
        TextView info = a.findViewById(R.id.tv_running_info);
        ((Spanned) info.getText()).getSpans(0, info.length(), ClickableSpan.class)[0].onClick(info);
        Dialog d = dialog();
        assertEquals("0797-8100001", text(((MaterialDialog) d).getCustomView(), R.id.tv_msg));
        click(d, R.id.tv_btn_ok);
        Intent dial = next(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0797-8100001"), dial.getData());
    }

    @Test
    public void favouriteToggles() throws Exception {
        signIn();
        StationDetailsActivity a = details(station("章贡区政府"));
        View star = a.findViewById(R.id.iv_favourite_station);
        // Reads the signed-in user's favourites straight from the server with the current token,
        // so each check sees the server state and not the screen.
        Supplier<JSONArray> favs = () -> ((JSONObject) call(EVClient.api("/my_favourites")
                .addToken(UserBean.getCurrent().getToken()))).optJSONArray("Stations");
        star.performClick();
        // The star is checked again only after it is enabled, which the test takes as the end of
        // the request.
        waitFor("favourite", star::isEnabled);
        assertEquals("收藏成功", toast());
        assertTrue(star.isSelected());
        assertEquals("GZ001", favs.get().getJSONObject(0).getJSONObject("Extra").getString("StationID"));
        star.performClick();
        waitFor("cancel", star::isEnabled);
        assertEquals("已取消收藏", toast());
        // After cancelling, the server must still return a Stations array, now empty.
        assertEquals(0, favs.get().length());
    }

    @Test
    public void shareSendsWeChatRequest() {
        startMain();
        StationDetailsActivity a = details(station("章贡区政府"));
        a.findViewById(R.id.iv_share_station).performClick();
        Dialog d = dialog();
        // Sharing to WeChat closes the dialog, and the SDK refuses the request; no screen and no
        // toast may follow.
        click(d, R.id.ll_share_to_wechat_friends);
        assertTrue(!d.isShowing());
        assertTrue(weChatRequestRefused());
        assertNull(next(a));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void writeCommentWithRatingTagAndPhoto() throws Exception {
        signIn();
        StationDetailsActivity a = details(station("赣州公园"));
        tab(a, 2);
        a.findViewById(R.id.iv_fab_write_comment).performClick();
        WriteCommentActivity w = follow(a, WriteCommentActivity.class);
        ViewGroup tags = w.findViewById(R.id.stl_comment_tags);
        // Eight tags are expected; the last one sits at the far end of a scrolling parent.
        waitFor("tags", () -> tags.getChildCount() == 8);
        TextView lastTag = MapTestBase.findText(tags, "设备故障");
        ((View) tags.getParent()).scrollTo(tags.getWidth(), 0);
        Rect shown = new Rect();
        assertTrue(lastTag.getGlobalVisibleRect(shown) && shown.width() == lastTag.getWidth() && shown.height() > 0);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            w.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, shown.exactCenterX(), shown.exactCenterY(), 0));
        idle();
        assertEquals("设备故障", text(w, R.id.et_comment).trim());
        View bar = w.findViewById(R.id.rating_bar);
        // Touches just left of 4.6/5.8 of the bar's width; the test expects this to register as
        // 4.0 points.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() * 4.6f / 5.8f - 2, 1, 0));
        assertEquals("4.0分", text(w, R.id.tv_mark_display));
        AdapterView<?> grid = w.findViewById(R.id.igv_comment_pics);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        click(dialog(), R.id.tv_btn_album);
        // Choosing the album asks for permissions first; only after the grant is the picker
        // started for a result.
        grant(w);
        ShadowActivity.IntentForResult pick = shadowOf(w).getNextStartedActivityForResult();
        assertEquals(MatisseActivity.class.getName(), pick.intent.getComponent().getClassName());
        // A single solid-colour 240×240 PNG file stands for the picked photo.
        ArrayList<Uri> picked = new ArrayList<>(Collections.singleton(Uri.fromFile(png((x, y) -> 0xFF3366))));
        shadowOf(w).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(MatisseActivity.EXTRA_RESULT_SELECTION, picked));
        // With one photo picked, the grid adapter holds two items.
        assertEquals(2, grid.getAdapter().getCount());
        w.findViewById(R.id.tv_btn_post_comment).performClick();
        waitFor("comment", w::isFinishing);
        assertEquals("评论成功", toast());
        JSONObject c = ((JSONObject) call(EVClient.api("/station_comments").addJsonParam("OperatorID", "MA02")
                .addJsonParam("StationID", "GZ002"))).getJSONArray("Comments").getJSONObject(0);
        // Joins the trimmed content, the mark and the picture count into one string, so all three
        // are checked in a single assertion.
        assertEquals("设备故障 4.0 1", c.getString("Content").trim() + " " + c.getDouble("Mark") + " " + c.getJSONArray("Pictures").length());
        // The new comment is expected as the last entry of the user's comment list, so the list
        // must hold last+1 rows and its row at index last names the station.
        int last = UserBean.getCurrent().getMyComments().size() - 1;
        RecyclerView rv = list(open(MyCommentsActivity.class, null), R.id.rv_station_comments_list, last + 1);
        rv.scrollToPosition(last);
        waitFor("row", () -> rv.findViewHolderForAdapterPosition(last) != null);
        assertEquals("赣州公园地面充电站", text(rv.findViewHolderForAdapterPosition(last).itemView, R.id.tv_station_name));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanButtonsSendCodeToJumpTo() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.fl_btn_scan_qr).performClick();
        // The first code ends in a WeChat request that is refused and starts nothing, while the
        // second opens the browser on the server's charge page with c set to the pile code.
        scan(main, "EVQR-GZ001-01");
        waitFor("mini program launch", StationJobsTest::weChatRequestRefused);
        assertNull(next(main));
        main.findViewById(R.id.btn_scan_qr).performClick();
        scan(main, "EVQR-GZ003-01");
        Intent[] browser = new Intent[1];
        waitFor("browser", () -> (browser[0] = next(main)) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        assertEquals(EVServer.url() + "/files/charge.html?c=GZ003-01", browser[0].getDataString());
        // Clears the image path so that later tests do not decode this QR image.
        System.clearProperty("hms.scan.image");
    }

    /**
     * Completes one scan started from main: grants the pending permissions, skips started
     * activities whose action equals PERMS until the ScanActivity request is found, serves a
     * generated QR image for it, and delivers its result back to main.
     */
    private void scan(MainActivity main, String code) throws Exception {
        grant(main);
        ShadowActivity.IntentForResult req;
        do req = shadowOf(main).getNextStartedActivityForResult(); while (PERMS.equals(req.intent.getAction()));
        assertEquals(ScanActivity.class.getName(), req.intent.getComponent().getClassName());
        // Encodes the code as a 240×240 QR matrix; set modules become black pixels (0) and the
        // rest white (0xFFFFFF) in the PNG.
        BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
        // The system property carries the image path that the scan screen is expected to decode;
        // the next assertion checks that the decoded text equals code.
        System.setProperty("hms.scan.image", png((x, y) -> m.get(x, y) ? 0 : 0xFFFFFF).getPath());
        ScanActivity s = open(ScanActivity.class, req.intent);
        waitFor("scan", s::isFinishing);
        assertEquals(code, shadowOf(s).getResultIntent().getStringExtra(ScanActivity.SCAN_RESULT));
        // Earlier started activities are cleared so that later next(main) calls see only what the
        // scan result starts.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(req.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }

    /**
     * Returns the first station that the stub server lists for the keyword in the fixed region; an
     * empty result makes getJSONObject(0) throw, and any checked exception is rethrown unchecked
     * so callers need no throws clause.
     */
    static StationBean station(String keyword) {
        try {
            JSONArray a = (JSONArray) call(EVClient.api("/stations_region").get().addURLParam("region", "赣州,章贡区")
                    .addURLParam("keyword", keyword));
            return StationBean.fromPOI(a.getJSONObject(0), false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The bean must be held in StationBeanManager before its key goes into the extra, since the
     * screen gets only the key.
     */
    static StationDetailsActivity details(StationBean bean) {
        StationBeanManager.helpHold(bean);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), StationDetailsActivity.class).putExtra("station_bean", bean.getKey());
        return open(StationDetailsActivity.class, i);
    }

    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        return open(cls, next(from, cls));
    }

    private static boolean weChatRequestRefused() {
        return ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(l -> l.msg.startsWith("sendReq failed"));
    }

    /**
     * Waits until the adapter exists and holds exactly count items, so a list with more rows than
     * expected also keeps waiting.
     */
    static RecyclerView list(Activity a, int id, int count) {
        RecyclerView rv = a.findViewById(id);
        waitFor("rows", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count);
        return rv;
    }

    static void tab(Activity a, int index) {
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.tab_station_details)).getChildAt(0)).getChildAt(index).performClick();
        idle();
    }

    static void idle() {
        // The condition is true at once, so this returns right after waitFor's first pass; it is
        // used after clicks before the screen is read.
        waitFor("idle", () -> true);
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static void click(Dialog d, int id) {
        ((MaterialDialog) d).getCustomView().findViewById(id).performClick();
        idle();
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Toasts with a custom view hold their text in tv_toast_text; plain toasts are read
        // through ShadowToast.
        return t.getView() == null ? ShadowToast.getTextOfLatestToast() : text(t.getView(), R.id.tv_toast_text);
    }

    /**
     * Grants every permission from the last request, builds the results array from
     * checkSelfPermission so that each entry reflects the grant, and calls the activity's callback
     * directly with the same request code.
     */
    private static void grant(Activity a) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
        int[] g = new int[r.requestedPermissions.length];
        for (int i = 0; i < g.length; i++) g[i] = a.checkSelfPermission(r.requestedPermissions[i]);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, g);
    }

    private static File png(IntBinaryOperator rgb) throws Exception {
        BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) for (int y = 0; y < 240; y++) img.setRGB(x, y, rgb.applyAsInt(x, y));
        // Each image goes to its own temp file, which is removed when the JVM exits.
        File f = File.createTempFile("t2-", ".png");
        f.deleteOnExit();
        ImageIO.write(img, "png", f);
        return f;
    }
}
