package com.lorrefen.chargingpile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.utils.evserver.EVClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import stubs.evserver.EVServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh server stand-in on loopback, with the app's settings pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The seeded user that has orders; WeChat code "wx-code-10001" is bound to it. */
    protected static final String MOBILE = "13800138000";
    /**
     * This is the action of the intents Robolectric records for permission requests, which next()
     * skips.
     */
    protected static final String PERMS = "android.content.pm.action.REQUEST_PERMISSIONS";
    /**
     * The list is static across tests and emptied in stopServer.
     */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    protected Context mContext;

    @Before
    public void startServer() throws Exception {
        EVServer.start(0);
        mContext = RuntimeEnvironment.getApplication();
        // Init runs after the server starts and reloads the signed-in state from preferences.
        UserBean.Init(mContext);
    }

    /** Destroys the opened screens, last first, so none stays subscribed on EventBus into later tests. */
    @After
    public void stopServer() {
        // Teardown errors are swallowed so that every screen is still destroyed and the server
        // still stops.
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            try {
                OPENED.get(i).pause().stop().destroy();
            } catch (Exception ignored) {
            }
        }
        OPENED.clear();
        EVServer.stop();
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        OPENED.add(c);
        // setup() drives the activity through create, start and resume.
        c.setup();
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /** The next intent the activity started, past Robolectric's permission requests. */
    protected static Intent next(Activity a) {
        Intent i;
        // Permission-request intents are skipped. The result is null when nothing else was
        // started.
        do i = shadowOf(a).getNextStartedActivity(); while (i != null && PERMS.equals(i.getAction()));
        return i;
    }

    protected static Intent next(Activity a, Class<?> cls) {
        Intent i = next(a);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    protected static String text(Object parent, int id) {
        // The parent must be an Activity or a View, and the id must name a TextView.
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    protected static void bottomTab(MainActivity main, int index) {
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.bottom_tab_main)).getChildAt(0)).getChildAt(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Runs the main looper until the condition holds: server replies arrive on OkHttp's threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The wait gives up after 15 s. The condition is tried before the first idle, so a
        // condition that already holds returns at once.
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
        // One more idle runs whatever the satisfying reply posted next.
        ShadowLooper.idleMainLooper();
    }

    /** Gives a reply time to arrive while the UI thread waits: the list's rows must not change meanwhile. */
    protected static void assertRowsWaitForUiThread(RecyclerView rv) {
        int rows = rv.getAdapter().getItemCount();
        // Parking rather than idling keeps replies queued on the main looper for 1.5 s. The row
        // count must not change in that time.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; LockSupport.parkNanos(20_000_000L)) {
            assertEquals("rows changed off the UI thread", rows, rv.getAdapter().getItemCount());
        }
    }

    /** Calls one server path through EVClient and returns its Data, failing on an error reply. */
    protected static Object call(EVClient client) {
        // An error reply is stored as an AssertionError, so null means no reply yet. A success
        // with null data is never seen, and the wait times out.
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
        // The code must exist on the server before the login call reads it.
        call(EVClient.api(EVClient.API.SEND_SMS_CODE).addJsonParam("Mobile", MOBILE));
        JSONObject profile = (JSONObject) call(EVClient.api(EVClient.API.LOGIN).addJsonParam("Mobile", MOBILE)
                .addJsonParam("SmsCode", EVServer.smsCode(MOBILE)).addJsonParam("Region", "赣州章贡区")
                .addJsonParam("Device", "Android").addJsonParam("DeviceID", "Android"));
        UserBean.signedIn(profile);
    }

    /** Starts the main screen past the consent dialog, as after the user has agreed once. */
    protected MainActivity startMain() {
        // With isFirstUse false, the consent dialog is skipped.
        mContext.getSharedPreferences("isFirstUse", 0).edit().putBoolean("isFirstUse", false).commit();
        return open(MainActivity.class, null);
    }
}
