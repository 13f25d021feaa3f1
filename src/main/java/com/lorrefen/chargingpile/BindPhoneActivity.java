/*
 * Collects a phone number and an SMS code, asks the server to send the code, then posts the phone
 * and code with the bind token to WX_BIND. Both buttons share onClick, which checks the phone
 * first. The code button starts a 120-second countdown and requests an SMS. The bind button checks
 * the code length and calls the server with this activity as the response handler. A successful
 * reply stores the profile through UserBean.signedIn, posts SignedInEvent and closes the screen.
 * Any failure, including an exception inside onSuccess, shows the same toast.
 */
package com.lorrefen.chargingpile;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.utils.evserver.EVClient;
import com.lorrefen.utils.phone.CheckPhoneNumUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Binds a phone number to a WeChat account that has none ("bind_token" from /wx_login), then signs
 * in with the profile /wx_bind returns, as LoginActivity does with /login.
 */
public class BindPhoneActivity extends BaseActivity implements View.OnClickListener, EVClient.Response {

    private String mBindToken;
    private EditText mEtPhone, mEtCode;
    private Button mBtnCode;
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);
        mBindToken = getIntent().getStringExtra("bind_token");
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        mEtPhone = (EditText) findViewById(R.id.et_bind_phone);
        mEtCode = (EditText) findViewById(R.id.et_bind_code);
        mBtnCode = (Button) findViewById(R.id.btn_bind_code);
        mBtnCode.setOnClickListener(this);
        findViewById(R.id.btn_bind_phone).setOnClickListener(this);
        // The same 120 s lock of the code button as on the login screen.
        mTimer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long left) {
                // Disabling on every tick keeps the button locked for the whole countdown. The
                // label shows whole seconds left, e.g. 119500 ms left shows (119秒).
                mBtnCode.setEnabled(false);
                mBtnCode.setBackgroundResource(R.drawable.view_rectgent_gray2_10);
                mBtnCode.setText("(" + left / 1000 + "秒)");
            }

            @Override
            public void onFinish() {
                mBtnCode.setEnabled(true);
                mBtnCode.setBackgroundResource(R.drawable.view_rectgent_blue_10);
                mBtnCode.setText("获取验证码");
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from touching the button after the screen is gone.
        mTimer.cancel();
    }

    @Override
    public void onClick(View v) {
        String phone = mEtPhone.getText().toString().trim();
        // Runs for both buttons, so neither a code request nor a bind goes out unless the phone
        // has at least 11 characters and passes the format check.
        if (phone.length() < 11 || !CheckPhoneNumUtil.checkCellphone(phone)) {
            Toast.makeText(this, "手机号码错误", Toast.LENGTH_SHORT).show();
            return;
        }
        if (v.getId() == R.id.btn_bind_code) {
            // The countdown starts before the request, so the button stays locked even if sending
            // fails. The failure callback is empty and shows nothing.
            mTimer.start();
            EVClient.api(EVClient.API.SEND_SMS_CODE).addJsonParam("Mobile", phone)
                    .post().call(new EVClient.Response() {
                @Override
                public void onSuccess(String api, Object data) {
                    runOnUiThread(() -> Toast.makeText(BindPhoneActivity.this, "验证码发送成功",
                            Toast.LENGTH_SHORT).show());
                }

                @Override
                public void onFailure(String api, String error) {
                }
            });
            return;
        }
        String code = mEtCode.getText().toString().trim();
        // Only the length is checked here: at least 6 characters.
        if (code.length() < 6) {
            Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
            return;
        }
        EVClient.api(EVClient.API.WX_BIND).addJsonParam("BindToken", mBindToken)
                .addJsonParam("Mobile", phone).addJsonParam("SmsCode", code)
                .post().call(this);
    }

    @Override
    public void onSuccess(String api, Object data) {
        // UI work goes through runOnUiThread so this callback can run on any thread. A cast or
        // parse exception falls through to the same failure toast as a server error.
        try {
            UserBean.signedIn((JSONObject) data);
            EventBus.getDefault().post(new UserBean.SignedInEvent());
            runOnUiThread(this::finish);
        } catch (Exception e) {
            onFailure(api, e.getMessage());
        }
    }

    @Override
    public void onFailure(String api, String error) {
        runOnUiThread(() -> Toast.makeText(this, "绑定失败,请核对手机号和验证码.", Toast.LENGTH_SHORT).show());
    }
}
