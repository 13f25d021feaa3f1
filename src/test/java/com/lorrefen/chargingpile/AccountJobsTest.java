/*
 * Robolectric tests that drive the account screens through the real UI against EVServer, started
 * fresh for each test by AppTestBase. Most tests call openProfile first, which stores mMain and
 * mProfile; header, tap on profile views and editNickname read those fields, so they need it to
 * have run. Each step clicks a view, idles the main looper, then waits with waitFor on a toast,
 * the header text or the sign-in state, because server replies arrive on other threads.
 * serverProfile reads back what EVServer stored, so the checks cover both the screen and the
 * server.
 */
package com.lorrefen.chargingpile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.chargingpile.fragment.MyProfileFragment;
import com.lorrefen.chargingpile.wxapi.WXEntryActivity;
import com.lorrefen.utils.evserver.EVClient;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zhihu.matisse.ui.MatisseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.evserver.EVServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends AppTestBase {
    /**
     * Set by openProfile; tap reads the activities it started from here.
     */
    private MainActivity mMain;
    /**
     * Root view of the MyProfileFragment found after switching tabs; stays null if no such
     * fragment is attached.
     */
    private View mProfile;

    private void openProfile() {
        mMain = startMain();
        // Index 4 is the fifth button in the bottom tab bar, as bottomTab counts them.
        bottomTab(mMain, 4);
        for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyProfileFragment) mProfile = f.getView();
        }
    }

    /**
     * Shows the nickname when signed in and the login_signin string when not, as
     * signOutResetsHeader checks.
     */
    private String header() {
        return text(mProfile, R.id.tv_btn_login_signin);
    }

    /**
     * Idling runs the work the click posted before the started intent is read; returns null if
     * nothing started, and unlike next() it does not skip permission requests.
     */
    private Intent tap(Activity from, View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(from).getNextStartedActivity();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Matches a plain toast by its text, or a custom toast by the tv_toast_text view in its
     * layout, since the app shows messages both ways.
     */
    private static boolean toasted(String text) {
        if (ShadowToast.showedToast(text)) return true;
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            TextView tv = t.getView() == null ? null : t.getView().findViewById(R.id.tv_toast_text);
            if (tv != null && text.contentEquals(tv.getText())) return true;
        }
        return false;
    }

    /**
     * Pre-order walk, so index 0 is the first matching view in layout order; the root itself is
     * included when it matches.
     */
    private static List<View> views(View root, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /**
     * Needs a signed-in UserBean for the token; call turns an error reply into an AssertionError.
     */
    private static JSONObject serverProfile() {
        return (JSONObject) call(EVClient.api(EVClient.API.PROFILE).addToken(UserBean.getCurrent().getToken()));
    }

    /** A SendAuth reply as WeChat hands it over: what the SDK's handleIntent checks. */
    private Intent weChatReply(String code) {
        // The code set here becomes the login code the app sends on to the server.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // content, v and wx each feed their own extra and also the call that fills the checksum
        // extra, so a change to any of them must reach both places.
        String content = "weixin://sendresp", wx = "com.tencent.mm";
        int v = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        return new Intent(mContext, WXEntryActivity.class).putExtras(extras).putExtra("wx_token_key", wx + ".openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", v).putExtra("_mmessage_appPackage", wx)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, v, wx));
    }

    /**
     * The started intent is opened through open(), so the login screen is destroyed after the
     * test.
     */
    private LoginActivity login() {
        openProfile();
        return open(LoginActivity.class, tap(mMain, mProfile.findViewById(R.id.rl_btn_login_signin)));
    }

    /** Phone, 获取验证码, the code sent (or another), agreement, 登录. */
    private static void smsLogin(LoginActivity login, boolean rightCode) {
        // The code must be requested first: EVServer only holds a code for MOBILE after the send,
        // and the wait also needs the button disabled.
        type(login, R.id.et_login_phone, MOBILE);
        login.findViewById(R.id.btn_login_code).performClick();
        waitFor("sms", () -> toasted("验证码发送成功") && !login.findViewById(R.id.btn_login_code).isEnabled());
        String code = EVServer.smsCode(MOBILE);
        // For a wrong code it types 111111 when the issued code is 000000 and 000000 otherwise, so
        // the typed code never equals the issued one.
        type(login, R.id.et_login_code, rightCode ? code : code.equals("000000") ? "111111" : "000000");
        ((CheckBox) login.findViewById(R.id.cb_login_agreement)).setChecked(true);
        login.findViewById(R.id.btn_login_login_with_code).performClick();
    }

    @Test
    public void smsLoginSignsInAndShowsNickname() {
        LoginActivity login = login();
        smsLogin(login, true);
        // Success is seen as the screen finishing together with the toast; the header then holds
        // the seeded user's nickname.
        waitFor("login", () -> login.isFinishing() && toasted("登录成功"));
        assertTrue(UserBean.IsSignedIn());
        assertEquals("赣州车主", header());
    }

    @Test
    public void weChatReplySignsInOrBindsPhone() {
        openProfile();
        // wx-code-10001 is bound to the seeded user, so this reply signs in directly.
        open(WXEntryActivity.class, weChatReply("wx-code-10001"));
        waitFor("wx login", () -> UserBean.IsSignedIn() && "赣州车主".equals(header()));
        assertTrue(toasted("登录成功"));
        UserBean.signOut();
        // A code bound to no account makes MainActivity start the bind screen instead of signing
        // in.
        open(WXEntryActivity.class, weChatReply("wx-code-new"));
        Intent[] started = new Intent[1];
        // The array lets the lambda keep the intent: getNextStartedActivity hands each intent out
        // once, so it must be stored on the call that finds it.
        waitFor("bind screen", () -> (started[0] = shadowOf(mMain).getNextStartedActivity()) != null);
        assertEquals(BindPhoneActivity.class.getName(), started[0].getComponent().getClassName());
        BindPhoneActivity bind = open(BindPhoneActivity.class, started[0]);
        // A second number is bound: request a code, read it from EVServer, post it; the header
        // then shows the nickname EVServer returns for that account.
        type(bind, R.id.et_bind_phone, "13900139000");
        bind.findViewById(R.id.btn_bind_code).performClick();
        waitFor("sms", () -> EVServer.smsCode("13900139000") != null);
        type(bind, R.id.et_bind_code, EVServer.smsCode("13900139000"));
        bind.findViewById(R.id.btn_bind_phone).performClick();
        waitFor("bound", () -> bind.isFinishing() && "电动小王".equals(header()));
        assertTrue(UserBean.IsSignedIn());
    }

    @Test
    public void agreementAndAboutUsOpenWebPages() {
        LoginActivity login = login();
        TextView notice = login.findViewById(R.id.tv_user_agreement);
        Spanned text = (Spanned) notice.getText();
        // The first ClickableSpan in the notice is called directly with the notice as its view,
        // and its started intent must carry the agreement url.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(notice);
        Intent agreement = shadowOf(login).getNextStartedActivity();
        assertEquals("https://ev-service.example:8090/evuser/v001/agreement", agreement.getStringExtra("url"));
        WebView page = open(WebViewActivity.class, agreement).findViewById(R.id.wv_content);
        // The WebView loads exactly the url the intent carried.
        assertEquals(agreement.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());
        // login() ran openProfile, so the profile's own agreement link and about-us row can be
        // tapped here too; the about-us check joins class name and url into one comparison.
        assertEquals(EVClient.WWW.AGREEMENT, tap(mMain, mProfile.findViewById(R.id.tv_user_agreement)).getStringExtra("url"));
        Intent about = tap(mMain, mProfile.findViewById(R.id.ll_btn_about_us));
        assertEquals(WebViewActivity.class.getName() + EVClient.WWW.ABOUT_US, about.getComponent().getClassName() + about.getStringExtra("url"));
    }

    @Test
    public void profileTabShowsServerNickname() {
        // The nickname is changed on the server after sign-in, so the header can only show the new
        // name if the profile tab fetches it.
        signIn();
        call(EVClient.api(EVClient.API.UPDATE_PROFILE).addToken(UserBean.getCurrent().getToken())
                .addJsonParam("NickName", "充电达人"));
        openProfile();
        waitFor("profile", () -> "充电达人".equals(header()));
        // The logout row shows only while signed in; signOutResetsHeader checks it goes GONE.
        assertEquals(View.VISIBLE, mProfile.findViewById(R.id.ll_btn_logout).getVisibility());
    }

    /**
     * Tapping the header row while signed in opens an edit dialog; the name goes into the latest
     * dialog's field and OK is pressed.
     */
    private void editNickname(String name) {
        mProfile.findViewById(R.id.rl_btn_login_signin).performClick();
        ((TextView) dialogView(R.id.et_content)).setText(name);
        dialogView(R.id.tv_btn_ok).performClick();
    }

    @Test
    public void nicknameEditSavesNewNameAndRefusesBadOnes() throws Exception {
        signIn();
        openProfile();
        // Empty and over-long names are refused with a toast before any save; the second name has
        // 14 characters, two over the limit of 12.
        editNickname("");
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        editNickname("一二三四五六七八九十一二三四");
        assertEquals("不能超过12个字符", ShadowToast.getTextOfLatestToast());
        editNickname("新昵称");
        // A valid name needs both the toast and the new header, then the server must hold it as
        // well.
        waitFor("modified", () -> toasted("修改成功") && "新昵称".equals(header()));
        assertEquals("新昵称", serverProfile().getString("NickName"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarPickCropAndUpload() throws Exception {
        // A white photo narrower than the screen and taller than the crop frame.
        File photo = File.createTempFile("photo", ".png");
        // The width of 200 matters: the pixel count at the end expects exactly 200 white pixels
        // across the top row.
        BufferedImage white = new BufferedImage(200, 800, BufferedImage.TYPE_INT_RGB);
        white.getGraphics().fillRect(0, 0, 200, 800);
        ImageIO.write(white, "png", photo);
        signIn();
        openProfile();
        mProfile.findViewById(R.id.iv_user_avatar).performClick();
        dialogView(R.id.tv_btn_album).performClick();
        // The album button first asks for permissions; answering with two grants (0 is
        // PERMISSION_GRANTED) lets it start the picker.
        ShadowActivity.PermissionsRequest asked = shadowOf(mMain).getLastRequestedPermission();
        mMain.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        Intent album = shadowOf(mMain).getNextStartedActivity();
        assertEquals(MatisseActivity.class.getName(), album.getComponent().getClassName());
        // Returns the photo's file Uri the way the picker returns a selection.
        shadowOf(mMain).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                MatisseActivity.EXTRA_RESULT_SELECTION, new ArrayList<>(Collections.singletonList(Uri.fromFile(photo)))));
        Intent cropRequest = shadowOf(mMain).getNextStartedActivity();
        // The crop screen receives a plain file path, not the Uri.
        assertEquals(photo.getPath(), cropRequest.getStringExtra("image_path"));
        PhotoCropActivity crop = open(PhotoCropActivity.class, cropRequest);
        View cropView = crop.findViewById(R.id.myCropView);
        // The crop view is drawn into a canvas of its own size before the drag and again after it.
        Canvas screen = new Canvas(Bitmap.createBitmap(cropView.getWidth(), cropView.getHeight(), Bitmap.Config.ARGB_8888));
        cropView.draw(screen);
        // Dragged down far: the photo stops at the frame's top and keeps its width.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down at (100, 0), then move and up at (100, 400): a 400-pixel drag straight down.
            cropView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, action == MotionEvent.ACTION_DOWN ? 0 : 400, 0));
        }
        cropView.draw(screen);
        crop.findViewById(R.id.text_confirm).performClick();
        Intent cropped = shadowOf(crop).getResultIntent();
        Bitmap square = BitmapFactory.decodeFile(cropped.getStringExtra("image_path"));
        // The crop is square; with the photo's top at the frame's top and its width kept, its
        // whole 200-pixel width is white in row 0.
        assertEquals(square.getWidth(), square.getHeight());
        int whiteInRow = 0;
        for (int x = 0; x < square.getWidth(); x++) if (square.getPixel(x, 0) == Color.WHITE) whiteInRow++;
        assertEquals(200, whiteInRow);
        // The crop result goes back under the original crop request, which starts the upload; the
        // avatar URL then points into EVServer's files.
        shadowOf(mMain).receiveResult(cropRequest, shadowOf(crop).getResultCode(), cropped);
        waitFor("avatar", () -> toasted("修改成功"));
        assertTrue(serverProfile().getString("Avatar").startsWith(EVServer.url() + "/files/avatar-"));
    }

    /**
     * Clicking the row opens an AlertDialog; the first NumberPicker in its window is set to the
     * index and the positive button is pressed.
     */
    private static void pickWheel(Activity a, int row, int index) {
        a.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) views(dialog.getWindow().getDecorView(), NumberPicker.class).get(0)).setValue(index);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void certificationPostsForm() throws Exception {
        signIn();
        openProfile();
        CertificationActivity cert = open(CertificationActivity.class,
                tap(mMain, mProfile.findViewById(R.id.ll_btn_certification)));
        cert.findViewById(R.id.tv_btn_certification_post).performClick();
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        type(cert, R.id.et_name, "张三");
        type(cert, R.id.et_id_number, "360702199001011234");
        // Gender index 1 shows as 女 and card type 0 as 身份证; gender index 1 is stored as 2 on the
        // server.
        pickWheel(cert, R.id.ll_item_gender, 1);
        pickWheel(cert, R.id.ll_item_card_type, 0);
        Dialog[] picker = new Dialog[1];
        // The region picker has three wheels only once its data has loaded, so each try clicks the
        // row again and checks the newest dialog.
        waitFor("regions", () -> {
            cert.findViewById(R.id.ll_item_region).performClick();
            picker[0] = ShadowDialog.getLatestDialog();
            return views(picker[0].getWindow().getDecorView(), NumberPicker.class).size() == 3;
        });
        View root = picker[0].getWindow().getDecorView();
        StringBuilder opened = new StringBuilder();
        // Reads each wheel's shown value at its current index; the picker must open preset to this
        // province, city and district.
        for (View v : views(root, NumberPicker.class)) {
            opened.append(((NumberPicker) v).getDisplayedValues()[((NumberPicker) v).getValue()]);
        }
        assertEquals("江西省赣州市章贡区", opened.toString());
        // The confirm button is found by its text, skipping TextViews whose parent is a
        // NumberPicker.
        for (View v : views(root, TextView.class)) {
            if (!(v.getParent() instanceof NumberPicker) && "确定".contentEquals(((TextView) v).getText())) v.performClick();
        }
        assertEquals("女身份证江西省赣州市章贡区", text(cert, R.id.tv_gender_result) + text(cert, R.id.tv_card_type_result)
                + text(cert, R.id.tv_region_result));
        cert.findViewById(R.id.tv_btn_certification_post).performClick();
        waitFor("certified", () -> toasted("提交成功") && cert.isFinishing());
        assertEquals(2, serverProfile().getInt("Gender"));
    }

    @Test
    public void signOutResetsHeader() {
        signIn();
        openProfile();
        // Logout asks for confirmation; idling runs the work posted after OK.
        mProfile.findViewById(R.id.ll_btn_logout).performClick();
        dialogView(R.id.tv_btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(UserBean.IsSignedIn());
        assertEquals(mMain.getString(R.string.login_signin), header());
        assertEquals(View.GONE, mProfile.findViewById(R.id.ll_btn_logout).getVisibility());
        // Reloading from storage must also read as signed out, so the sign-out was saved and not
        // only cleared in memory.
        UserBean.Init(mContext);
        assertFalse(UserBean.IsSignedIn());
    }

    @Test
    public void loginRefusals() {
        LoginActivity login = login();
        // Each row is phone, code and expected toast; a null code presses the get-code button
        // instead of login. The phones are 10 digits, a 12 prefix and one with a letter; the codes
        // are empty and 5 digits; the last pair is valid but the agreement is unchecked.
        String[][] cases = {{"1380013800", null, "手机号码错误"}, {"12800138000", null, "手机号码错误"},
                {"1380013800a", "123456", "手机号码错误"}, {MOBILE, "", "验证码错误"}, {MOBILE, "12345", "验证码错误"},
                {MOBILE, "123456", "请阅读并同意用户服务协议"}};
        for (String[] c : cases) {
            int before = ShadowToast.shownToastCount();
            type(login, R.id.et_login_phone, c[0]);
            type(login, R.id.et_login_code, c[1] == null ? "" : c[1]);
            login.findViewById(c[1] == null ? R.id.btn_login_code : R.id.btn_login_login_with_code).performClick();
            assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
            // Exactly one new toast per case: each refusal shows one message and nothing else.
            assertEquals(before + 1, ShadowToast.shownToastCount());
        }
        // The code button is still enabled and EVServer issued no code for the 12-prefixed number,
        // so refused numbers never reached the server.
        assertTrue(login.findViewById(R.id.btn_login_code).isEnabled() && EVServer.smsCode("12800138000") == null);
        // A wrong code after a real send is refused by the server: the user stays signed out and
        // the login screen stays open.
        smsLogin(login, false);
        waitFor("refusal", () -> toasted("登录失败,请核对账号和验证码."));
        assertFalse(UserBean.IsSignedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void signInSurvivesRestart() throws Exception {
        signIn();
        // Every preferences lookup is sent to an empty file named fresh, so nothing stored is
        // found and the user reads as signed out.
        UserBean.Init(new ContextWrapper(mContext) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences("fresh", mode);
            }
        });
        assertFalse(UserBean.IsSignedIn());
        // With the real context the token and nickname come back from storage, and the server
        // still accepts that token.
        UserBean.Init(mContext);
        assertTrue(UserBean.IsSignedIn());
        assertEquals("赣州车主", UserBean.getCurrent().getNickName());
        assertEquals("赣州车主", serverProfile().getString("NickName"));
        // An empty stored token reads as signed out; commit writes before Init reads it.
        mContext.getSharedPreferences("UserBean", 0).edit().putString("Token", "").commit();
        UserBean.Init(mContext);
        assertFalse(UserBean.IsSignedIn());
    }
}
