/*
 * Shows one station in three tabs (details, pile status and comments), each a fragment built from
 * the station bean resolved from the intent's key. onCreate calls initView before initTab because
 * initTab writes to the favourite and share buttons that initView looks up. The selected tab
 * decides which floating button is visible: scan-QR on the first two tabs, write-comment on the
 * third. Scanning goes through ScanQRHelper, and permission and activity results are offered to
 * that helper before falling back to the default handling. Favourite changes arrive as EventBus
 * events and are applied to the favourite button on the UI thread.
 */
package com.lorrefen.chargingpile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.chargingpile.data.StationBeanManager;
import com.lorrefen.chargingpile.data.UserBean;
import com.lorrefen.chargingpile.fragment.PilesStatusFragment;
import com.lorrefen.chargingpile.fragment.StationCommentFragment;
import com.lorrefen.chargingpile.fragment.StationDetailsFragment;
import com.lorrefen.chargingpile.tab.TopSimpleTabEntity;
import com.lorrefen.chargingpile.widget.FavouriteActionButton;
import com.lorrefen.chargingpile.widget.ScanQRHelper;
import com.lorrefen.chargingpile.widget.ShareActionButton;
import com.lorrefen.utils.debug.LogUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 显示选中站的细节。内部支持3个子Page:
 * - 详情: 站的基本信息
 * - 桩状态: 每个桩的状态
 * - 评论: 充电站的用户评论
 */
public class StationDetailsActivity extends BaseActivity {
    private static final String TAG = "StationDetailsActivity";

    /**
     * The title order must match the TAB_ index constants below and the order in which initTab
     * adds the fragments.
     */
    private static final String[] TOP_TAB_TITLES = new String[] {"详情", "桩状态", "评论"};
    private static final int SCAN_REQ_CODE = 1;
    private static final int TAB_DETAILS = 0;
    private static final int TAB_PILES = 1;
    private static final int TAB_COMMENTS = 2;

    private CommonTabLayout mTab;
    private ArrayList<CustomTabEntity> mTabEntity = new ArrayList<>();
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private StationBean mBean;
    private View mFabScanQR, mFabWriteComment;
    private FavouriteActionButton mFavouriteBtn;
    private ShareActionButton mShareBtn;
    /**
     * Stays null until the scan button is first tapped; both result callbacks check for null
     * before delegating.
     */
    private ScanQRHelper mHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_details);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);

        initView();
        initTab();
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onFavouriteUpdateEvent(FavouriteActionButton.FavouriteUpdateEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Applies the reported favourite state and success flag to this screen's favourite
                // button.
                FavouriteActionButton.callbackUpdate(StationDetailsActivity.this, mFavouriteBtn, event.isFavourite(), event.isSuccess());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        mTab = (CommonTabLayout) findViewById(R.id.tab_station_details);

        ImageView ivBack = (ImageView)findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mFabScanQR = findViewById(R.id.iv_fab_scan_qr);
        mFabScanQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned helper is kept so that the permission and activity results for
                // SCAN_REQ_CODE can be routed back to it.
                mHelper = ScanQRHelper.request(StationDetailsActivity.this, SCAN_REQ_CODE);
            }
        });
        mFabWriteComment = findViewById(R.id.iv_fab_write_comment);
        mFabWriteComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signed-out user is sent to the login screen instead of the comment editor.
                if (!UserBean.IsSignedIn()) {
                    Intent intent =new Intent(StationDetailsActivity.this, com.lorrefen.chargingpile.LoginActivity.class);
                    startActivity(intent);
                } else if (mBean != null) {
                    Intent commentIntent = new Intent(StationDetailsActivity.this, WriteCommentActivity.class);
                    // WriteCommentActivity resolves the station by key, so the bean is held in the
                    // manager first. Without a station resolved in initTab there is nothing to
                    // comment on.
                    StationBeanManager.helpHold(mBean);
                    commentIntent.putExtra("station_bean", mBean.getKey());
                    startActivity(commentIntent);
                }
            }
        });
        mFavouriteBtn = (FavouriteActionButton)findViewById(R.id.iv_favourite_station);
        mShareBtn = (ShareActionButton)findViewById(R.id.iv_share_station);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The helper's result returning true means it handled the callback; otherwise, or when no
        // scan was started, the default handling runs.
        if (mHelper == null || !mHelper.onResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d("ScanQR", "StationDetailsActivity " + data);
        if (mHelper == null || !mHelper.onActivityResult(requestCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initTab() {
        mBean = null;
        // When giveMe finds nothing, the favourite and share buttons are left untouched, but all
        // three fragments are still created with a null bean.
        mBean = StationBeanManager.giveMe(getIntent().getStringExtra("station_bean"));

        if (mBean != null) {
            mFavouriteBtn.setSelected(mBean.getFavourite());
            // The bean is attached as each button's view tag.
            mFavouriteBtn.setTag(mBean);
            mShareBtn.setTag(mBean);
        }

        for (int i = 0; i < TOP_TAB_TITLES.length; i++) {
            mTabEntity.add(new TopSimpleTabEntity(TOP_TAB_TITLES[i]));
        }
        mFragments.add(StationDetailsFragment.newInstance(mBean));
        mFragments.add(PilesStatusFragment.newInstance(mBean));
        mFragments.add(StationCommentFragment.newInstance(mBean));
        // setTabData pairs the tab entities with the fragments by index and shows the selected
        // fragment in the content_main container.
        mTab.setTabData(mTabEntity, this, R.id.content_main, mFragments);
        mTab.setCurrentTab(TAB_DETAILS);
        // 添加标签修改响应。
        mTab.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Details and pile-status share the same branch, showing the scan button and
                // hiding the comment button; the comments tab does the reverse.
                switch (position) {
                    case TAB_DETAILS:
                    case TAB_PILES: {
                        mFabScanQR.setVisibility(View.VISIBLE);
                        mFabWriteComment.setVisibility(View.GONE);
                        break;
                    }

                    case TAB_COMMENTS: {
                        mFabScanQR.setVisibility(View.GONE);
                        mFabWriteComment.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            @Override
            public void onTabReselect(int position) {
            }
        });
    }
}
