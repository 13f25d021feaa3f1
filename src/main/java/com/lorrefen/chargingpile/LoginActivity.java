/*
 * Signs a user in with a phone number and an SMS code. Tapping the code button validates the
 * number, starts a countdown that locks the button and asks the server to send a code. Tapping
 * login checks the number, the code and the agreement box, then posts to "/login" with this
 * activity as the EVClient.Response. On success the returned JSON is stored through UserBean, a
 * SignedInEvent is posted on EventBus and the screen closes; on failure a toast is shown. A tap
 * outside the focused EditText hides the keyboard, and the agreement text opens WebViewActivity.
 */
package com.lorrefen.chargingpile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrefen.chargingpile.data.CitiesApp;
import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.chargingpile.data.WeChatBean;
import com.lorrefen.utils.evserver.EVClient;
import com.lorrefen.utils.phone.CheckPhoneNumUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, EVClient.Response {

    private static final String TAG = "LoginActivity";
    /**
     * This request code is compared in onRequestPermissionsResult, where a denial closes the
     * screen.
     */
    public static final int REQUEST_READ_PHONE_STATE = 1;
    /**
     * The field initialiser captures the activity itself. It is used as the Toast context,
     * including from network callbacks posted to the UI thread.
     */
    private Context mContext = this;
    private CheckBox mAgreement;
    private Button btnCode;
    private EditText etPhone;
    private EditText etCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);
        ((ImageView) findViewById(R.id.iv_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initView();
        // This only creates the countdown runnable. It must run before any code request, because
        // the click handler starts runnable.
        setTime();
        TextView tvUserAgreement = (TextView) findViewById(R.id.tv_user_agreement);
        tvUserAgreement.setText(getUserAgreementNotice());
        // The movement method is what lets taps on the text reach the ClickableSpan.
        tvUserAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        tvUserAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        findViewById(R.id.iv_btn_sign_by_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login screen closes right after the WeChat request starts; the result is not
                // handled here.
                WeChatBean.requestUserInfo();
                finish();
            }
        });
    }

    /**
     * One clickable span covers both bracketed titles: the 7-character prefix ends at index 7 and
     * the 15-character titles run to 22, so the span is [7, 22). With exclusive-exclusive, text
     * added at either edge stays outside the span.
     */
    private CharSequence getUserAgreementNotice() {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append("我已阅读并同意");

        int spanS = builder.length();
        builder.append("《用户服务协议》和《隐私政策》");
        int spanE = builder.length();
        ClickableSpan clickableSpan = new UserAgreementSpan();
        builder.setSpan(clickableSpan, spanS, spanE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
    private void initView() {
        // mInputType is only used inside the login failure toast.
        mInputType = "验证码";
        mAgreement = (CheckBox) findViewById(R.id.cb_login_agreement);
        btnCode = (Button) findViewById(R.id.btn_login_code);
        etPhone = (EditText) findViewById(R.id.et_login_phone);
        Button btnLogin = (Button) findViewById(R.id.btn_login_login_with_code);
        etCode = (EditText) findViewById(R.id.et_login_code);
        LinearLayout llMain = (LinearLayout) findViewById(R.id.layout_login_mainBody);
        // Clicks on the main body reach the default branch of onClick, which does nothing.
        llMain.setOnClickListener(this);
        btnCode.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        requestPermission();
    }

    @Override
    public void onClick(View v) {
        String phone;
        String smscode;
        switch (v.getId()) {
            case R.id.btn_login_code:

                phone = etPhone.getText().toString().trim();
                // The length check rejects short input before checkCellphone runs, and both
                // failures show the same toast.
                if (phone.length() < 11) {
                    Toast.makeText(mContext, "手机号码错误", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (CheckPhoneNumUtil.checkCellphone(phone)) {
                    // The countdown starts before the send result arrives, and onFailure below is
                    // empty, so a failed send shows no message while the button stays locked. The
                    // first decrement runs on the new thread; later ticks run on mHandler's thread
                    // through postDelayed.
                    new Thread(runnable).start();
                    EVClient.api("/send_sms_code")
                            .addJsonParam("Mobile", phone)
                            .post().call(new EVClient.Response() {
                        @Override
                        public void onSuccess(String api, Object content) {
                            // The toast is posted through runOnUiThread so it runs on the UI
                            // thread, whichever thread the callback arrives on.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, "验证码发送成功", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onFailure(String api, String error) {

                        }
                    });
                } else {
                    Toast.makeText(mContext, "手机号码错误", Toast.LENGTH_SHORT).show();
                    break;
                }
                break;

            case R.id.btn_login_login_with_code:

                phone = etPhone.getText().toString().trim();
                smscode = etCode.getText().toString().trim();

                // Checks run in order and stop at the first failure, so only one toast is shown;
                // e.g. a valid number and a 6-digit code with the box unchecked reaches the last
                // check.
                if (phone.length() < 11) {
                    Toast.makeText(mContext, "手机号码错误", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!CheckPhoneNumUtil.checkCellphone(phone)) {
                    Toast.makeText(mContext, "手机号码错误", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (smscode.length() == 0) {
                    Toast.makeText(mContext, "验证码错误", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Codes shorter than 6 characters are rejected, while longer ones are passed to
                // the server unchanged.
                if (smscode.length() < 6) {
                    Toast.makeText(mContext, "验证码错误", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!mAgreement.isChecked()) {
                    Toast.makeText(mContext, "请阅读并同意用户服务协议", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Passing this makes onSuccess and onFailure below the handlers for the login
                // response.
                EVClient.api("/login").addJsonParam("Mobile", phone).addJsonParam("SmsCode", smscode)
                        .addJsonParam("Region", CitiesApp.getLocatedRegion())
                        .addJsonParam("Device", "Android")
                        .addJsonParam("DeviceID",
                                "Android")
                        .post().call(this);
                break;
            default:
                break;
        }

    }

    //定义Handler消息执行
    private final int TimeStart = 0x000000; //启动倒计时
    private final int TimeStop = 0x000001; //停止倒计时

    /**
     * The Handler is created while the activity is constructed, so it is bound to that thread's
     * looper and handleMessage updates the button there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case TimeStart:
                    btnCode.setEnabled(false);
                    // The label shows codingFlag as it stands when the message is handled.
                    btnCode.setText("(" + codingFlag + "秒" + ")");
                    btnCode.setTextColor(getResources().getColor(R.color.grayWriting));
                    btnCode.setBackgroundResource(R.drawable.view_rectgent_gray2_10);
                    break;

                case TimeStop:
                    // Pending ticks are cleared and the counter is reset to 120, so the next
                    // request counts down in full.
                    mHandler.removeCallbacks(runnable);
                    codingFlag = 120;
                    btnCode.setEnabled(true);
                    btnCode.setText("获取验证码");
                    btnCode.setTextColor(getResources().getColor(R.color.colorWhite));
                    btnCode.setBackgroundResource(R.drawable.view_rectgent_blue_10);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Seconds left in the countdown. It is decremented before each tick, so labels run 119, 118 …
     * 1, and the step that reaches 0 sends TimeStop instead.
     */
    private int codingFlag = 120;
    private Runnable runnable;

    /**
     * The runnable reposts itself one second later for as long as codingFlag stays positive.
     */
    private void setTime() {
        runnable = new Runnable() {
            @Override
            public void run() {
                codingFlag--;
                if (codingFlag > 0) {
                    mHandler.sendEmptyMessage(TimeStart);
                    mHandler.postDelayed(this, 1000);
                } else {
                    mHandler.sendEmptyMessage(TimeStop);
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A countdown still running stops with the screen.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this request code is handled, and an empty result array counts as a denial.
        if (requestCode == REQUEST_READ_PHONE_STATE) {
            if (grantResults.length <= 0 ||
                    grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }

    private void requestPermission() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // Hiding is only checked on ACTION_DOWN, and the event always goes on to super, so the
            // tap still reaches its target.
            if (isShouldHideSoftKeyBoard(v, event)) {
                hideSoftKeyBoard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
     */
    private boolean isShouldHideSoftKeyBoard(View v, MotionEvent event) {
        // Only a focused EditText can trigger hiding; any other view, or no focus at all, returns
        // false.
        if (v != null && v instanceof EditText) {
            int[] leftTop = {0, 0};
            // 获得当前得到焦点的View的位置坐标
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // The bounds are strict, so a tap exactly on the field's border counts as outside and
            // hides the keyboard.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }


    /**
     * 隐藏键盘
     */
    private void hideSoftKeyBoard(IBinder windowToken) {
        // With a null token, hiding is skipped.
        if (windowToken != null) {
            try {
                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (NullPointerException ex) {
                // Do Nothing
            }
        }
    }

    /**
     * This is set in initView and shown in both login failure toasts.
     */
    private String mInputType;

    @Override
    public void onFailure(final String api, final String error) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, "登录失败,请核对账号和" + mInputType + ".",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onSuccess(final String api, final Object content) {
        try {
            // Any exception while storing the user, including a content that is not a JSONObject,
            // is caught and shows the same toast as onFailure.
            UserBean.signedIn((JSONObject) content);
            // The event is posted before the screen finishes, so subscribers learn of the sign-in
            // while the activity closes.
            EventBus.getDefault().post(new UserBean.SignedInEvent());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoginActivity.this.finish();
                }
            });
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "登录失败,请核对账号和" + mInputType + ".",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Colours the span and removes its underline. A tap opens WebViewActivity with the agreement
     * page address in the "url" extra.
     */
    class UserAgreementSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#00c4f8"));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
            intent.putExtra("url", "https://ev-service.example:8090/evuser/v001/agreement");
            LoginActivity.this.startActivity(intent);
        }
    }

}
