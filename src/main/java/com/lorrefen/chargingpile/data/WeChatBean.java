/*
 * Wraps the WeChat SDK's IWXAPI for sign-in requests, mini-program launches and intent handling.
 * regToWx creates and registers the API, re-registers it whenever the refresh broadcast arrives,
 * and stores the single instance in mCurrent. The other static methods all read mCurrent, so
 * regToWx must run first.
 */
package com.lorrefen.chargingpile.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.lorrefen.utils.environment.PackageUtils;

public class WeChatBean {
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static WeChatBean mCurrent;
    /* 绑定Context和IWXAPI */
    private Context mContext;
    private IWXAPI api;

    private WeChatBean(Context context, IWXAPI api) {
        mContext = context;
        this.api = api;
    }

    public static WeChatBean regToWx(final Context context) {
        final IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        /*注册成APP*/
        api.registerApp(APP_ID);
        /*注册刷新*/
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context1, Intent intent) {
                // Refresh your own APP.
                api.registerApp(APP_ID);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        // Keeps the application context rather than the one passed in; requestUserInfo and
        // isInstall use it.
        mCurrent = new WeChatBean(context.getApplicationContext(), api);
        return mCurrent;
    }

    /**
     * Passes the intent to the registered api, which reports results to the given handler.
     */
    public static void handleIntent(Intent i, IWXAPIEventHandler h) {
        mCurrent.api.handleIntent(i, h);
    }

    public static void requestUserInfo() {
        // Shows a Toast and sends nothing when the WeChat package is absent.
        if(!isInstall()){
            Toast.makeText(mCurrent.mContext,"没有安装微信",Toast.LENGTH_SHORT).show();
            return ;
        }
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state is the current time in milliseconds as text.
        req.state = "" + System.currentTimeMillis();
        mCurrent.api.sendReq(req);
    }

    /* 跳转小程序，没有安装微信的情况未确定 */
    public static void launchMini(String id,String path){
        // Creates a fresh IWXAPI rather than reusing the registered one, and does not check
        // isInstall first.
        IWXAPI api = WXAPIFactory.createWXAPI(mCurrent.mContext,APP_ID);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = id;
        req.path = path;                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }

    public static void sendReq(BaseReq req){
        mCurrent.api.sendReq(req);
    }

    static boolean isInstall(){
        // Reports whether the WeChat package is installed, using the stored application context.
        return PackageUtils.exist(mCurrent.mContext,"com.tencent.mm");
    }

}
