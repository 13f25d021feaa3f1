/*
 * Runs a full-screen barcode and QR scanner built on the HMS Scan Kit RemoteView and hands the
 * first decoded value back to the caller. onCreate computes a centred square scan region from the
 * screen size, builds the RemoteView for all scan types, adds it to the rim container, and wires
 * the back, flash and manual-input buttons plus a looping scanner-line animation. The RemoteView
 * needs the activity lifecycle forwarded to it, which the onStart through onDestroy overrides do.
 * A non-empty result is put in the result intent under SCAN_RESULT with RESULT_OK and the activity
 * finishes; the back button finishes without setting a result.
 */
package com.lorrefen.chargingpile;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.lorrefen.utils.debug.LogUtils;

/**
 * 扫描二维码/条形码的Activity，使用HwMS-Kit。
 */
public class ScanActivity extends BaseActivity {
    private static final String TAG = "ScanActivity";

    /**
     * Key of the result intent extra that carries the decoded text back to the calling activity.
     */
    public static final String SCAN_RESULT = "scanResult";

    private RemoteView mRemoteView;

    /**
     * Side of the scan square in dp; it is multiplied by the display density below to get pixels.
     */
    final int SCAN_FRAME_SIZE  = 240;
    int mScreenWidth;
    int mScreenHeight;

    private View mFlashBtn;
    private View mBlackBackground;
    private View mScannerLine;
    private View mInputLayout;
    private TranslateAnimation mScannerLineAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        setStatusBarColorAndHeight(findViewById(R.id.v_status), true);

        FrameLayout frameLayout = findViewById(R.id.rim);

        final float density = getResources().getDisplayMetrics().density;
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        Rect rect = new Rect();
        // The square is centred on the screen. For example, at density 3 the side is 720 px, so on
        // a 1080×2340 screen left=180, right=900, top=810 and bottom=1530.
        rect.left = mScreenWidth / 2 - (int)(SCAN_FRAME_SIZE * density) / 2;
        rect.right = mScreenWidth / 2 + (int)(SCAN_FRAME_SIZE * density) / 2;
        rect.top = mScreenHeight / 2 - (int)(SCAN_FRAME_SIZE * density) / 2;
        rect.bottom = mScreenHeight / 2 + (int)(SCAN_FRAME_SIZE * density) / 2;

        // The rectangle is passed as the RemoteView's bounding box, and every scan format is
        // enabled.
        mRemoteView = new RemoteView.Builder().setContext(this)
                .setBoundingBox(rect).setFormat(HmsScan.ALL_SCAN_TYPE).build();
        mFlashBtn = findViewById(R.id.ll_turn_on_flash);

        // The flash button is only ever made visible here, when the scanner reports that the light
        // control should show; nothing in this activity hides it again.
        mRemoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack() {
            @Override
            public void onVisibleChanged(boolean b) {
                if (b) {
                    mFlashBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        mRemoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] hmsScans) {
                // Only the first result is used, and it is ignored unless the array, its first
                // entry and that entry's original value are all present and non-empty, so scanning
                // simply continues.
                if (hmsScans != null && hmsScans.length > 0 && hmsScans[0] != null && !TextUtils.isEmpty(hmsScans[0].getOriginalValue())) {
                    LogUtils.d("ScanQR", "ScanActivity result = " + hmsScans[0].getOriginalValue());
                    Intent intent = new Intent();
                    intent.putExtra(SCAN_RESULT, hmsScans[0].getOriginalValue());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        // RemoteView.onCreate receives the saved state before the view is added to the layout, so
        // the later lifecycle calls it receives start from a created view.
        mRemoteView.onCreate(savedInstanceState);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        frameLayout.addView(mRemoteView, params);
        setBackOperation();
        setFlashOperation();

        // 设置扫描动画效果。
        mScannerLine = findViewById(R.id.v_scanner_line);
        // X stays fixed while Y moves from 0 to 12 times the line's own height, so the line sweeps
        // downward over the frame. Each sweep takes 4 seconds, restarts from the top forever, and
        // speeds up as it goes.
        mScannerLineAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, (float)12);
        mScannerLineAnimation.setDuration(4000);
        mScannerLineAnimation.setRepeatCount(Animation.INFINITE);
        mScannerLineAnimation.setRepeatMode(TranslateAnimation.RESTART);
        mScannerLineAnimation.setInterpolator(new AccelerateInterpolator());
        mScannerLine.startAnimation(mScannerLineAnimation);

        // 手工输入
        mBlackBackground = findViewById(R.id.fl_black_background);
        mInputLayout = findViewById(R.id.ll_input_mode);
        findViewById(R.id.ll_btn_input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to manual input stops the sweep and covers the preview with the black
                // background and the input panel.
                mScannerLine.clearAnimation();
                mBlackBackground.setVisibility(View.VISIBLE);
                mInputLayout.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.ll_btn_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching back hides both overlays and restarts the same animation object that
                // was cleared above.
                mInputLayout.setVisibility(View.GONE);
                mBlackBackground.setVisibility(View.GONE);
                mScannerLine.startAnimation(mScannerLineAnimation);
            }
        });
    }

    private void setFlashOperation() {
        // Each tap toggles the torch through switchLight.
        mFlashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean open = mRemoteView.getLightStatus();
                if (open) {
                    mRemoteView.switchLight();
                } else {
                    mRemoteView.switchLight();
                }
            }
        });
    }

    private void setBackOperation() {
        ImageView btnBack2 = findViewById(R.id.iv_back);
        btnBack2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The RemoteView gets each lifecycle callback right after the activity's own super call,
        // from onStart through onDestroy.
        mRemoteView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mRemoteView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRemoteView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRemoteView.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mRemoteView.onStop();
    }
}
