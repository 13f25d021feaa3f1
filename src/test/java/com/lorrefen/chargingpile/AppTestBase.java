package com.lorrefen.chargingpile;

import android.content.Context;

import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.utils.evserver.EVClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.evserver.EVServer;

import static org.junit.Assert.fail;

/**
 * Runs each test against a fresh server stand-in on loopback, with the app's settings pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The seeded user that has orders; WeChat code "wx-code-10001" is bound to it. */
    protected static final String MOBILE = "13800138000";

    protected Context mContext;

    @Before
    public void startServer() throws Exception {
        EVServer.start(0);
        mContext = RuntimeEnvironment.getApplication();
        UserBean.Init(mContext);
    }

    @After
    public void stopServer() {
        EVServer.stop();
    }

    /** Runs the main looper until the condition holds: server replies arrive on OkHttp's threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Calls one server path through EVClient and returns its Data, failing on an error reply. */
    protected static Object call(EVClient client) {
        final AtomicReference<Object> result = new AtomicReference<>();
        client.post().call(new EVClient.Response() {
            @Override
            public void onSuccess(String api, Object data) {
                result.set(data);
            }

            @Override
            public void onFailure(String api, String error) {
                result.set(new AssertionError(api + ": " + error));
            }
        });
        waitFor("reply", () -> result.get() != null);
        if (result.get() instanceof AssertionError) {
            throw (AssertionError) result.get();
        }
        return result.get();
    }

    /** Signs the seeded user in as the app does after an SMS login. */
    protected static void signIn() {
        call(EVClient.api(EVClient.API.SEND_SMS_CODE).addJsonParam("Mobile", MOBILE));
        JSONObject profile = (JSONObject) call(EVClient.api(EVClient.API.LOGIN).addJsonParam("Mobile", MOBILE)
                .addJsonParam("SmsCode", EVServer.smsCode(MOBILE)).addJsonParam("Region", "赣州章贡区")
                .addJsonParam("Device", "Android").addJsonParam("DeviceID", "Android"));
        UserBean.signedIn(profile);
    }

    /** Starts the main screen past the consent dialog, as after the user has agreed once. */
    protected MainActivity startMain() {
        mContext.getSharedPreferences("isFirstUse", 0).edit().putBoolean("isFirstUse", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
