/*
 * Robolectric tests that drive the orders tab, order details with a QR scan, invoicing,
 * favourites, comments, feedback with photo uploads, the customer service call, cache clearing,
 * city history and OrderBean parsing. Most tests sign in first and ask the server for the same
 * data through call, so expected values come from real replies. Screens are reached by switching
 * bottom tabs and replaying the intent a tap started. Paging is tested by shrinking a private page
 * size through reflection and dragging the list up. Where a user choice is needed, permission and
 * activity results are fed straight into the activity.
 */
package com.lorrefen.chargingpile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorrefen.chargingpile.data.OrderBean;
import com.lorrefen.chargingpile.data.QiNiuBean;
import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.chargingpile.widget.QGridView;
import com.lorrefen.utils.evserver.EVClient;
import com.zhihu.matisse.ui.MatisseActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OrdersAndToolsTest extends AppTestBase {
    /**
     * Both entries equal PackageManager.PERMISSION_GRANTED, which is 0, so each two-permission
     * request below is answered as granted.
     */
    private static final int[] GRANTED = {0, 0};

    @Test
    public void ordersTabListsMyOrders() {
        signIn();
        RecyclerView rv = ordersList(startMain());
        // The signed-in user has three orders on the server; the first row is then checked against
        // fixed values from that data.
        waitFor("orders", () -> rv.getAdapter().getItemCount() == 3);
        View row = rv.getChildAt(0);
        assertEquals("赣州公园地面充电站", text(row, R.id.tv_order_station_name));
        assertEquals("MA02202405050810003", text(row, R.id.tv_order_code));
        assertEquals("费用合计：32.25", text(row, R.id.tv_order_fee_total));
    }

    @Test
    public void orderDetailsOpenStationAndScan() throws Exception {
        signIn();
        MainActivity main = startMain();
        RecyclerView rv = ordersList(main);
        waitFor("orders", () -> rv.getChildCount() > 0);
        // Tapping a row starts OrderDetailsActivity. Robolectric only records the start, so the
        // test builds the activity from the recorded intent.
        rv.getChildAt(0).performClick();
        OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().windowFocusChanged(true).get();
        assertTrue(text(details, R.id.tv_order_information).startsWith("订单编号：MA02202405050810003\n"));
        // The test waits for the navigate button to show and takes that as the sign the station
        // has loaded, before it taps the station card.
        waitFor("station", () -> details.findViewById(R.id.ll_btn_navigate).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.fl_station_info_touch).performClick();
        Activity station = open(StationDetailsActivity.class, shadowOf(details).getNextStartedActivity());
        waitFor("station page", () -> "赣州公园地面充电站".equals(text(station, R.id.tv_details_station_name)));

        // Builds a 300 by 300 PNG of a QR code holding the pile code: set modules become black
        // pixels and all others white.
        File png = File.createTempFile("qrcode", ".png");
        BitMatrix m = new QRCodeWriter().encode("EVQR-GZ003-01", BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        ImageIO.write(img, "png", png);
        // The hms.scan.image property holds the image path while the scanner runs. It is cleared
        // once the scanner finishes, so later tests start without it.
        System.setProperty("hms.scan.image", png.getPath());
        details.findViewById(R.id.ll_btn_scan).performClick();
        // Answers request code 1 as granted, after which details starts the scanner for a result.
        details.onRequestPermissionsResult(1, new String[]{"c", "s"}, GRANTED);
        ShadowActivity.IntentForResult scan = shadowOf(details).getNextStartedActivityForResult();
        ScanActivity scanner = open(ScanActivity.class, scan.intent);
        waitFor("scan", scanner::isFinishing);
        System.clearProperty("hms.scan.image");
        // Hands the scanner's result intent back to details as a RESULT_OK activity result.
        shadowOf(details).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        // The one-slot array lets the lambda keep the matching intent; started drops every intent
        // it passes over.
        Intent[] web = new Intent[1];
        waitFor("jump", () -> (web[0] = started(details, Intent.ACTION_VIEW)) != null);
        // The scanned text EVQR-GZ003-01 ends up as c=GZ003-01 in the opened page's query, so only
        // the pile code after the prefix reaches the page.
        assertTrue(web[0].getDataString().endsWith("/files/charge.html?c=GZ003-01"));
    }

    @Test
    public void invoicePagesOpenAndApply() {
        signIn();
        // The first order from /my_orders is passed in as the order extra.
        ApplyForInvoicingActivity a = open(ApplyForInvoicingActivity.class,
                new Intent(mContext, ApplyForInvoicingActivity.class).putExtra("order", myOrder(0)));
        assertEquals("申请开票", text(a, R.id.tv_title));
        ((EditText) a.findViewById(R.id.et_header_of_invoice)).setText("某公司");
        a.findViewById(R.id.tv_btn_apply_for_invoicing).performClick();
        // Applying swaps InvoicingFragment into the content area, and the title changes with it.
        waitFor("invoice", () -> a.getSupportFragmentManager().findFragmentById(R.id.fl_invoicing_content) instanceof InvoicingFragment);
        assertEquals("发票详情", text(a, R.id.tv_title));
    }

    @Test
    public void myFavouritesPageAndDelete() throws Exception {
        signIn();
        // Marks the stations of the user's first three orders as favourites on the server; the
        // later counts expect three favourites in all.
        for (int i = 0; i < 3; i++) {
            OrderBean o = myOrder(i);
            call(EVClient.api("/favourite").addToken(token()).addJsonParam("OperatorID", o.getOperatorID())
                    .addJsonParam("StationID", o.getStationID()));
        }
        Intent intent = profileTap(startMain(), R.id.ll_btn_my_favourite);
        // The seed has too few stations for two pages of 15: pages of 2 take their place.
        ActivityController<MyFavouriteActivity> c = Robolectric.buildActivity(MyFavouriteActivity.class, intent).create();
        // The page size is set after create but before start, so the first request already asks
        // for pages of 2. Three favourites then load as 2 rows, and as 3 rows after one pull.
        setField(c.get(), "mPageSize", 2);
        MyFavouriteActivity a = c.start().resume().visible().get();
        RecyclerView rv = a.findViewById(R.id.rv_station_list);
        waitFor("page 1", () -> rv.getAdapter().getItemCount() == 2);
        pullUp(a.findViewById(R.id.pull_to_refresh), rv);
        waitFor("page 2", () -> rv.getAdapter().getItemCount() == 3);

        // The delete button is reached through the view holder, which exists only once row 0 is
        // laid out again after the scroll.
        rv.scrollToPosition(0);
        waitFor("top", () -> rv.findViewHolderForAdapterPosition(0) != null);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_btn_delete).performClick();
        waitFor("cancelled", () -> "已取消收藏".equals(toastText()));
        // Removing one of three favourites leaves two in the reloaded list, and the server's own
        // list agrees.
        waitFor("reloaded", () -> rv.getAdapter().getItemCount() == 2);
        assertEquals(2, ((JSONObject) call(EVClient.api("/my_favourites").addToken(token()))).getJSONArray("Stations").length());
    }

    @Test
    public void myCommentsListPostedComment() {
        signIn();
        OrderBean order = myOrder(0);
        // The new comment is expected at index before, after the existing ones. For example, with
        // 2 earlier comments it is row 2.
        int before = UserBean.getCurrent().getMyComments().size();
        // Posts the comment straight through the API instead of a screen; the wait ends when the
        // user's comment list grows.
        UserBean.api.commentDirect(order.getOperatorID(), order.getStationID(), 4, "充电很快", null);
        waitFor("comment", () -> UserBean.getCurrent().getMyComments().size() > before);
        Activity a = open(MyCommentsActivity.class, profileTap(startMain(), R.id.ll_btn_my_comments));
        RecyclerView rv = a.findViewById(R.id.rv_station_comments_list);
        rv.scrollToPosition(before);
        waitFor("row", () -> rv.findViewHolderForAdapterPosition(before) != null);
        View row = rv.findViewHolderForAdapterPosition(before).itemView;
        assertEquals("充电很快", text(row, R.id.tv_comment_content));
        assertEquals(order.getStationName(), text(row, R.id.tv_station_name));
    }

    @Test
    public void feedbackWithPhoto() throws Exception {
        signIn();
        FeedbackActivity a = open(FeedbackActivity.class, profileTap(startMain(), R.id.ll_btn_advise));
        ((EditText) a.findViewById(R.id.et_feedback)).setText("扫码后无法启动");
        // Seven characters typed leave 93, so the limit is 100.
        assertEquals("还可以输入93字", text(a, R.id.tv_feedback_rest_words));
        GridView grid = a.findViewById(R.id.igv_feedback_pics);
        // Results that arrive before the add tile is tapped are passed on and ignored.
        a.onRequestPermissionsResult(242, new String[]{"r", "w"}, GRANTED);
        a.onActivityResult(241, Activity.RESULT_CANCELED, null);
        // Item 0 is the add tile. Tapping it opens a dialog whose album button asks for
        // permissions, and granting them starts the picker for a result.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        dialogView(R.id.tv_btn_album).performClick();
        a.onRequestPermissionsResult(242, new String[]{"r", "w"}, GRANTED);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        File photo = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Two picked photos leave room for 3 more, so the limit is five; deleting the one at grid
        // position 1 brings the count back to 4.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                MatisseActivity.EXTRA_RESULT_SELECTION, new ArrayList<>(Arrays.asList(Uri.fromFile(photo), Uri.fromFile(photo)))));
        assertEquals("还可以添加3张", text(a, R.id.tv_feedback_rest_images));
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_btn_del_image).performClick();
        assertEquals("还可以添加4张", text(a, R.id.tv_feedback_rest_images));
        a.findViewById(R.id.tv_btn_post_feedback).performClick();
        // A successful post finishes the activity and shows the success toast.
        waitFor("feedback sent", a::isFinishing);
        assertEquals("提交成功", toastText());
        // Fetches upload credentials with Scope 3 to drive QiNiuBean directly.
        QiNiuBean qn = QiNiuBean.fromJson((JSONObject) call(EVClient.api("/qn_token").addToken(token()).addJsonParam("Scope", 3)));
        List<Object> done = new ArrayList<>();
        QiNiuBean.UploadListener l = new QiNiuBean.UploadListener() {
            public void onProgress(double progress) {}
            public void onFailed(String msg) { done.add(msg); }
            public void onComplete(List<String> files) { done.add(new ArrayList<>(files)); }
        };
        // Three uploads are started: one with no files, then one file twice. The wait ends at two
        // callbacks.
        qn.upload(new String[0], l);
        qn.upload(new String[]{photo.getPath()}, l);
        qn.upload(new String[]{photo.getPath()}, l);
        waitFor("uploads", () -> done.size() == 2);
        // The first callback must be an empty list for the empty request, and the second a list of
        // one uploaded file; the failure message shows every callback received.
        assertTrue(done.toString(), done.get(0).equals(Collections.emptyList()) && ((List<?>) done.get(1)).size() == 1);
    }

    @Test
    public void customerServiceDials() {
        MainActivity main = startMain();
        // The service number comes from the server after start, so the dialog is opened only once
        // the number is known.
        waitFor("service tel", () -> "400-000-0797".equals(UserBean.getServiceTel()));
        profileTap(main, R.id.ll_btn_contact_cs);
        assertEquals("400-000-0797", ((TextView) dialogView(R.id.tv_msg)).getText().toString());
        dialogView(R.id.tv_btn_ok).performClick();
        // The dial URI carries the number without its dashes.
        assertEquals("tel:4000000797", started(main, Intent.ACTION_DIAL).getDataString());
    }

    @Test
    public void clearCacheEmptiesCacheDir() throws Exception {
        File junk = new File(mContext.getCacheDir(), "junk.bin");
        // 50 KB of junk makes the size read as a nonzero number of K.
        Files.write(junk.toPath(), new byte[50 * 1024]);
        MainActivity main = startMain();
        bottomTab(main, 4);
        TextView size = main.findViewById(R.id.tv_cache_size);
        // The size text is filled in later, so the test waits for a K value that does not start
        // with 0.
        waitFor("size", () -> size.getText().toString().endsWith("K") && !size.getText().toString().startsWith("0"));
        main.findViewById(R.id.ll_btn_clear_cache).performClick();
        dialogView(R.id.tv_btn_ok).performClick();
        // Confirming the dialog deletes the cache files, and the size text drops to 0K.
        waitFor("cleared", () -> "清理成功".equals(toastText()) && "0K".equals(size.getText().toString()));
        assertFalse(junk.exists());
    }

    @Test
    public void cityHistorySurvivesRestart() {
        ActivityController<CityPickerActivity> first = Robolectric.buildActivity(CityPickerActivity.class).setup();
        // grids lists QGridViews depth first; the test takes the first as the hot-city list and
        // the second as the history list.
        GridView hot = grids(first.get().getWindow().getDecorView()).get(0);
        String city = (String) hot.getAdapter().getItem(3);
        // Picks hot city 3 through its name view. The pick must be stored for a fresh activity to
        // list it.
        hot.getAdapter().getView(3, null, hot).findViewById(R.id.tv_city_name_in_bound).performClick();
        // The first activity is destroyed before the second opens, which checks that the history
        // outlives the activity instance.
        first.pause().stop().destroy();
        Activity second = open(CityPickerActivity.class, null);
        assertEquals(city, grids(second.getWindow().getDecorView()).get(1).getAdapter().getItem(0));
    }

    @Test
    public void orderBeanParsesRowsAndFees() throws Exception {
        signIn();
        // Order 2's two fee parts, 33.44 and 21.12, add up to 54.56, which both the fee line and
        // the last line of the summary show.
        OrderBean o = myOrder(2);
        assertTrue(o.getStationImg().endsWith("/files/station.png"));
        assertEquals("费用合计：54.56", o.getFeeString());
        assertTrue(o.getSummary().contains("结束时间：2024-04-12 13:32:10\n充电用量：35.20度\n"));
        assertTrue(o.getSummary().endsWith("金额合计：33.44 + 21.12 = 54.56元"));
        // An order with only a sequence number has no image and zero fees.
        OrderBean bare = OrderBean.fromJson(new JSONObject().put("StartChargeSeq", "X1"));
        assertNull(bare.getStationImg());
        assertEquals("费用合计：0.00", bare.getFeeString());
    }

    @Test
    public void ordersListPagingAndSignIn() throws Exception {
        MainActivity main = startMain();
        RecyclerView rv = ordersList(main);
        View goSignIn = main.findViewById(R.id.fl_go_to_sign_in);
        // When signed out, the orders tab shows the sign-in prompt in place of the list.
        assertEquals(View.VISIBLE, goSignIn.getVisibility());
        Fragment f = FragmentManager.findFragment(rv);
        // Pages of 2 spread the three orders over two pages. The size is set before the sign-in
        // event so that the first load uses it.
        setField(f, "mPageSize", 2);
        signIn();
        // The tab reloads on SignedInEvent, so the test posts it after signIn.
        EventBus.getDefault().post(new UserBean.SignedInEvent());
        waitFor("page 1", () -> rv.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, goSignIn.getVisibility());
        View layout = f.getView().findViewById(R.id.pull_to_refresh);
        pullUp(layout, rv);
        assertRowsWaitForUiThread(rv);
        waitFor("page 2", () -> rv.getAdapter().getItemCount() == 3);
        // A second pull after all three rows are in leaves the done state in the layout's third
        // child.
        pullUp(layout, rv);
        assertEquals("加载完成", text(((ViewGroup) layout).getChildAt(2), R.id.tv_pull_state));

        // A valid user ID with an expired token is accepted locally. The server then rejects the
        // list request, a sign-in toast appears and the empty view shows.
        UserBean.signedIn(new JSONObject().put("UserID", 10001).put("Token", "expired"));
        EventBus.getDefault().post(new UserBean.SignedInEvent());
        waitFor("failure toast", () -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.tv_no_content).getVisibility());
    }

    private static OrderBean myOrder(int i) {
        // Reads the user's orders fresh from the server on each call and parses entry i.
        JSONObject page = (JSONObject) call(EVClient.api("/my_orders").addToken(token()));
        return OrderBean.fromJson(page.optJSONArray("Orders").optJSONObject(i));
    }

    private static RecyclerView ordersList(MainActivity main) {
        // In these tests, tab 3 is the orders tab and tab 4 is the profile tab.
        bottomTab(main, 3);
        return main.findViewById(R.id.rv_orders_list);
    }

    private static Intent profileTap(MainActivity main, int id) {
        bottomTab(main, 4);
        main.findViewById(id).performClick();
        // Returns the intent the tapped item started, or null if it started none.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Drags the list up from its end, as a user asks for more. */
    private static void pullUp(View layout, RecyclerView rv) {
        // The drag must start at the end of the list, so the last row is shown first. One second
        // of main looper time then lets the scroll settle.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Moves upward from 800 to 200, with a small first step.
        drag(layout, 800, 780, 600, 200);
    }

    /** One finger gesture through the given heights, lifted at the last. */
    static void drag(View layout, int... ys) {
        for (int i = 0; i < ys.length; i++) {
            // The first point is a down event and each later point is a move, all at x 100 and
            // time 0; the up event repeats the last height. With 800, 780, 600, 200 that gives one
            // down, three moves and one up.
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, ys[i], 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
    }

    private static Intent started(Activity a, String action) {
        // Pulls started intents off the queue until one has the given action. Earlier ones are
        // consumed and lost, and null comes back when the queue runs empty.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) if (action.equals(i.getAction())) return i;
        return null;
    }

    private static List<GridView> grids(View v) {
        List<GridView> out = new ArrayList<>();
        // Only QGridView instances are collected, in depth-first order, parents before their
        // children.
        if (v instanceof QGridView) out.add((GridView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(grids(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static String token() {
        return UserBean.getCurrent().getToken();
    }

    private static String toastText() {
        Toast t = ShadowToast.getLatestToast();
        // A toast with a custom view carries its text in tv_toast_text, and a plain toast gives
        // its text through the shadow; with no toast the result is null.
        return t == null ? null : t.getView() != null ? text(t.getView(), R.id.tv_toast_text) : ShadowToast.getTextOfLatestToast();
    }

    private static void setField(Object o, String name, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
