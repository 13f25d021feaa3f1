/*
 * Passes each incoming intent, at creation or when the activity is reused, to
 * WeChatBean.handleIntent with this as the handler, then closes at once. Only a successful
 * SendAuth reply leads to work: its code is posted to WX_LOGIN. The server's reply becomes an
 * EventBus event: BindPhoneEvent when it carries a BindToken, otherwise SignedInEvent after the
 * profile is stored. Failures are logged and shown as a toast.
 */
package com.lorrefen.chargingpile.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.chargingpile.data.WeChatBean;
import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.evserver.EVClient;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Receives WeChat's replies. A login reply's code goes to /wx_login: a bound account comes back as
 * a profile and is signed in, an unbound one as {"BindToken": ...}, which starts phone binding.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatBean.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent rather than the one that started the
        // activity.
        setIntent(intent);
        WeChatBean.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Cancelled or denied logins and share replies need nothing further.
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK) return;
        EVClient.api(EVClient.API.WX_LOGIN)
                .addJsonParam("Code", ((SendAuth.Resp) resp).code)
                .post().call(new EVClient.Response() {
            @Override
            public void onSuccess(String api, Object data) {
                JSONObject json = (JSONObject) data;
                String bindToken = json.optString("BindToken");
                // optString gives an empty string when BindToken is absent, so a reply without one
                // is treated as a profile.
                if (!TextUtils.isEmpty(bindToken)) {
                    EventBus.getDefault().post(new UserBean.BindPhoneEvent(bindToken));
                    return;
                }
                UserBean.signedIn(json);
                EventBus.getDefault().post(new UserBean.SignedInEvent());
            }

            @Override
            public void onFailure(String api, String error) {
                LogUtils.err(TAG, error);
                // The toast is posted to the main looper and uses the application context, since
                // this activity may already be finished when the reply arrives.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(),
                        "微信登录失败", Toast.LENGTH_SHORT).show());
            }
        });
    }
}
