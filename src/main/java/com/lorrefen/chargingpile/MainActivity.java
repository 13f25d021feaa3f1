/*
 * Main screen of the app: on the first launch it shows a consent dialog and builds the UI only
 * after the user agrees; declining ends the process. Building the UI asks once for location and
 * other permissions, loads user and server data, and sets up a five-tab bottom bar whose slots map
 * by index to the PAGE_ constants and the fragment list. The map and list fragments share one
 * station details panel through the MapContext callbacks. The scan and avatar flows keep their
 * helpers in fields so that activity and permission results can be routed back to the flow that
 * started them. EventBus events are moved onto the UI thread before they touch views.
 */
package com.lorrefen.chargingpile;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.lorrefen.chargingpile.data.StationBeanManager;
import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.chargingpile.data.WeChatBean;
import com.lorrefen.chargingpile.fragment.BaseFragment;
import com.lorrefen.chargingpile.fragment.MapFragment;
import com.lorrefen.chargingpile.fragment.MyProfileFragment;
import com.lorrefen.chargingpile.fragment.OrdersFragment;
import com.lorrefen.chargingpile.fragment.RecommendFragment;
import com.lorrefen.chargingpile.fragment.StationListFragment;
import com.lorrefen.chargingpile.tab.BottomTabEntity;
import com.lorrefen.chargingpile.widget.CameraPhotoPicker;
import com.lorrefen.chargingpile.widget.ConfirmDialog;
import com.lorrefen.chargingpile.widget.FavouriteActionButton;
import com.lorrefen.chargingpile.widget.ScanQRHelper;
import com.lorrefen.chargingpile.widget.ShareActionButton;
import com.lorrefen.chargingpile.widget.StationDetailsView;
import com.lorrefen.utils.debug.LogUtils;
import com.lorrefen.utils.evserver.EVClient;
import com.lorrefen.utils.span.KeywordsClickableSpan;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BaseActivity implements MapFragment.MapContext, StationListFragment.MapContext {
    private static final String TAG = "MainActivity";

    //TabBar配置
    private static final int PAGE_HOME = 0;
    private static final int PAGE_RECOMMEND = 1;
    private static final int PAGE_SCAN = 2;
    private static final int PAGE_ORDERS = 3;
    private static final int PAGE_MY_PROFILE = 4;
    /**
     * initBottomTab reads the titles and both icon arrays at the same index, so all three must
     * keep the same length and follow the order of the PAGE_ constants; the scan slot has icon 0
     * because a separate button covers it.
     */
    private static final String[] BOTTOM_TAB_TITLES = {"首页", "推荐", "扫码充电", "订单", "我的"};
    private static final int[] BOTTOM_TAB_ICONS_SELECTED = {
            R.drawable.tab_home_selected,
            R.drawable.tab_recommanded_selected,
            0,
            R.drawable.tab_order_selected,
            R.drawable.tab_myprofile_selected
    };
    private static final int[] BOTTOM_TAB_ICONS_UNSELECTED = {
            R.drawable.tab_home_unselected,
            R.drawable.tab_recommanded_unselected,
            0,
            R.drawable.tab_order_unselected,
            R.drawable.tab_myprofile_unselected
    };

    /**
     * Both lists are filled once in initBottomTab, and mFragments.get(index) is the page for tab
     * index, which backToHome relies on.
     */
    private ArrayList<CustomTabEntity> mBottomTabEntity = new ArrayList<>();
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private CommonTabLayout mBottomTab;
    private FrameLayout mBtnScanQR;
    private StationDetailsView mDetailsView;
    private StationListFragment mStationListFragment;
    private boolean isFirstUse;
    /**
     * Code 1 is for the QR scan and code 7 for the location permission request; they must not
     * clash with the image codes declared further down, because results for every flow arrive in
     * the same callbacks.
     */
    private final static int SCAN_REQ_CODE = 1;
    private final static int LBS_REQ_CODE = 7;
    private static final String[] SCAN_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Carries one message string that is set in the constructor and only read afterwards.
     */
    public static class PageEvent {
        private String mMessage;

        public PageEvent(String message) {
            mMessage = message;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag lives in a preferences file of the same name and defaults to true, so a fresh
        // install or cleared app data shows the consent dialog.
        SharedPreferences sharedPreferences = getSharedPreferences("isFirstUse", 0);
        isFirstUse = sharedPreferences.getBoolean("isFirstUse", true);
        // Until the user agrees, no layout is set and onCreateNormal has not run, so the views,
        // the tabs and the EventBus registration do not exist yet.
        if (isFirstUse) {

            // The agreement title quoted in the text becomes a clickable span that opens the
            // agreement page in WebViewActivity.
            CharSequence message = KeywordsClickableSpan.build2(this,
                    "请你务必审慎阅读、充分理解\"服务协议和隐私政策\"各条款，包括但不限于：" +
                            "为了向你提供附近充电站搜索，为你选择合适的导航等服务，我们需要收集你的设备MAC地址、" +
                            "软件安装列表、操作日志等个人信息，" + "为了及时更新基于位置的相关服务，我们需要持续不定期的收集你的定位信息。" +
                            "你可以在\"设置\"中查看、变更、删除个人信息并管理你的授权。\n" + "你可阅读《服务协议和隐私政策》了解详细信息。" +
                            "如你同意，请点击\"同意\"开始接受我们的服务。",
                    "《服务协议和隐私政策》", null, new KeywordsClickableSpan.SpanClickListener() {
                        @Override
                        public void onSpanClick(View v, int index) {
                            Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                            intent.putExtra("url", "https://evuser.example:8090/evuser/v001/agreement");
                            startActivity(intent);
                        }
                    });

            // The dialog is modal. Agreeing stores false so later launches go straight to
            // onCreateNormal, and declining ends the whole process, not just this activity.
            ConfirmDialog.model(this, message, "暂不使用", "同意", new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(boolean positive) {
                    if (positive) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("isFirstUse", false);
                        // apply writes to disk in the background, and the UI is built right away
                        // without waiting for it.
                        editor.apply();
                        onCreateNormal();
                    } else {
                        System.exit(0);
                    }
                }
            });
        }else {
            onCreateNormal();
        }
    }

    protected void onCreateNormal() {
        setContentView(R.layout.activity_main);
        SharedPreferences sp = getSharedPreferences("Permissions", 0);
        // The flag is set right after asking, whatever the user answers, so from here the location
        // permission dialog appears at most once per install.
        boolean lbs_req_code = sp.getBoolean("lbs_req_code", false);
        if (!lbs_req_code) {
            ActivityCompat.requestPermissions(this, permissionsForQ, LBS_REQ_CODE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("lbs_req_code", true);
            editor.apply();
        }
        // UserBean is initialised before the UserBean.api calls further down.
        UserBean.Init(getApplicationContext());
        // initView must run before initBottomTab, which uses the tab bar, the scan button and the
        // details view found here.
        initView();
        initBottomTab();
        WeChatBean.regToWx(this);
        StationBeanManager.api.getOperatorParams();
        UserBean.api.updateServiceTel();
        // Registration comes last, once the views that the subscribers touch exist; onDestroy
        // undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void backToHome() {
        super.backToHome();
        // The current index is read before switching, so that the previously shown fragment can be
        // hidden.
        int index = mBottomTab.getCurrentTab();
        try {
            // Any failure while switching the tab bar is ignored, and the fragments below are
            // still swapped.
            mBottomTab.setCurrentTab(PAGE_HOME);
        }catch (Exception ignored){}
        // For example, from Orders (index 3) this hides mFragments.get(3) and shows the map page;
        // nothing changes if Home was already current. commitAllowingStateLoss lets this run even
        // after the activity state has been saved.
        if (index != PAGE_HOME) {
            getSupportFragmentManager().beginTransaction().hide(mFragments.get(index)).commitAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().show(mFragments.get(PAGE_HOME)).commitAllowingStateLoss();
        }
    }

    /**
     * EventBus回调
     */
    @Subscribe
    public void onChangeAvatar(MyProfileFragment.ChangeAvatarEvent event) {
        // EventBus calls this on the posting thread, so the picker is opened on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The picker is kept in mAvatarPicker so that onActivityResult and
                // onRequestPermissionsResult can forward results to it; its request codes come
                // from the constants below and differ from the scan and location codes.
                mAvatarPicker = CameraPhotoPicker.show(MainActivity.this, 1, new CameraPhotoPicker.PickerListener() {
                    @Override
                    public int getAlbumResultCode() {
                        return REQUEST_CODE_ALBUM;
                    }

                    @Override
                    public int getCaptureResultCode() {
                        return REQUEST_CODE_CAPTURE;
                    }

                    @Override
                    public int getCropResultCode() {
                        return REQUEST_CODE_CROP;
                    }

                    @Override
                    public int getPermissionRequestAlbumCode() {
                        return PERMISSION_REQUEST_CODE_ALBUM;
                    }

                    @Override
                    public int getPermissionRequestCaptureCode() {
                        return PERMISSION_REQUEST_CODE_CAPTURE;
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    /**
     * 初始化视图
     */
    private void initView() {
        mBottomTab = (CommonTabLayout) findViewById(R.id.bottom_tab_main);
        mBtnScanQR = (FrameLayout) findViewById(R.id.btn_scan_qr);
        mDetailsView = (StationDetailsView) findViewById(R.id.vw_station_details);
    }

    /**
     * 初始化TabBar
     */
    private void initBottomTab() {
        // Adds one entry per title, reading both icon arrays at the same index.
        for (int index = 0; index < BOTTOM_TAB_TITLES.length; index++) {
            mBottomTabEntity.add(new BottomTabEntity(BOTTOM_TAB_TITLES[index], BOTTOM_TAB_ICONS_SELECTED[index],
                    BOTTOM_TAB_ICONS_UNSELECTED[index]));
        }
        // The order here must match the PAGE_ constants; the plain BaseFragment only fills the
        // scan slot at index 2.
        mFragments.add(MapFragment.getInstance());
        mFragments.add(RecommendFragment.getInstance());
        mFragments.add(new BaseFragment());
        mFragments.add(OrdersFragment.getInstance());
        mFragments.add(MyProfileFragment.getInstance());
        // From here the tab layout swaps these fragments inside R.id.content_main as tabs are
        // chosen.
        mBottomTab.setTabData(mBottomTabEntity, this, R.id.content_main, mFragments);
        mBottomTab.setCurrentTab(PAGE_HOME);

        // 中间scan tab的特殊处理
        mBtnScanQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The helper is kept in mHelper so that later activity and permission results are
                // offered to it first; each click replaces the previous helper.
                mHelper = ScanQRHelper.request(MainActivity.this, SCAN_REQ_CODE);
            }
        });

        // The details panel's own scan button starts the same scan flow as the centre button.
        mDetailsView.setButtonOnClickListener(R.id.fl_btn_scan_qr, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHelper = ScanQRHelper.request(MainActivity.this, SCAN_REQ_CODE);
            }
        });

        mDetailsView.setButtonOnClickListener(R.id.fl_btn_share, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareActionButton.onAction(MainActivity.this, view);
            }
        });

        mDetailsView.setButtonOnClickListener(R.id.fl_btn_favourite, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FavouriteActionButton.onAction(MainActivity.this, view);
            }
        });
    }

    @Subscribe
    public void onFavouriteUpdateEvent(FavouriteActionButton.FavouriteUpdateEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The event carries only the outcome, which is applied to the favourite button
                // inside the details panel.
                FavouriteActionButton.callbackUpdate(MainActivity.this, mDetailsView.findViewById(R.id.fl_btn_favourite),
                        event.isFavourite(), event.isSuccess());
            }
        });
    }

    /**
     * Both stay null until their flow first starts.
     */
    private CameraPhotoPicker mAvatarPicker = null;
    private ScanQRHelper mHelper = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan helper gets the first look, and if it handles the result the avatar picker is
        // not consulted.
        if ((mHelper != null) && mHelper.onActivityResult(requestCode, data)) {
            return;
        }
        if (mAvatarPicker != null) {
            List<String> paths = mAvatarPicker.result(requestCode, resultCode, data);
            // Only the first returned path is uploaded, and when networkToastError returns true
            // the upload is skipped.
            if (paths != null && paths.size() > 0) {
                if (EVClient.networkToastError(this)) { return; }
                UserBean.api.modifyAvatar(paths.get(0));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are routed as in onActivityResult, and super is reached only when the scan
        // helper did not handle the result.
        if ((mHelper != null) && mHelper.onResult(requestCode, permissions, grantResults)) {
            return;
        }
        if (mAvatarPicker != null) {
            mAvatarPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public View getDetailsView() {
        return mDetailsView;
    }

    @Override
    public void changeDetails(Marker marker) {
        // The marker is kept as the view's tag before the view updates its contents from it.
        mDetailsView.setTag(marker);
        mDetailsView.onChangeDetails(marker);
    }

    @Override
    public void showListFragment() {
        try {
            // The list is the fragment MapFragment placed in its own R.id.fg_station_list.
            FragmentManager fm = mFragments.get(PAGE_HOME).getChildFragmentManager();
            mStationListFragment = (StationListFragment) fm.findFragmentById(R.id.fg_station_list);
            // The fragment is looked up again on every call; a missing fragment, or a commit made
            // after the state was saved, throws and is only logged.
            fm.beginTransaction().show(mStationListFragment).commit();
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
    }

    @Override
    public void hideListFragment() {
        try {
            // Does the same lookup as showListFragment and also only logs on failure.
            FragmentManager fm = mFragments.get(PAGE_HOME).getChildFragmentManager();
            mStationListFragment = (StationListFragment) fm.findFragmentById(R.id.fg_station_list);
            fm.beginTransaction().hide(mStationListFragment).commit();
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
    }

    // 选图、拍照、裁剪相关的请求码
    private static final int REQUEST_IMAGE_CHOOSE = 2;
    /**
     * These codes reach the avatar picker through its listener in onChangeAvatar.
     */
    private static final int REQUEST_CODE_ALBUM = 3;
    private static final int REQUEST_CODE_CAPTURE = 4;
    private static final int PERMISSION_REQUEST_CODE_ALBUM = 5;
    private static final int PERMISSION_REQUEST_CODE_CAPTURE = 6;
    private static final int REQUEST_CODE_CROP = 8;

    /**
     * Requested in onCreateNormal under LBS_REQ_CODE, only while the stored flag is still false.
     */
    String[] permissionsForQ = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission
            .WRITE_EXTERNAL_STORAGE};

    /**
     * Gives the fragments access to this activity through the MapContext interfaces.
     */
    @Override
    public BaseActivity getActivity() {
        return this;
    }
}
