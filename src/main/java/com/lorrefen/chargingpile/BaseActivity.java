package com.lorrefen.chargingpile;

import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrefen.utils.headerview_utils.ChangeStatusBarUtil;

/**
 * Base of the app's screens: a transparent status bar drawn over by each layout's v_status view.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Lays the window out under a transparent status bar and sizes statusBar (a LinearLayout
     * child) to the bar's height; darkIcons asks for dark status-bar icons.
     */
    public void setStatusBarColorAndHeight(View statusBar, boolean darkIcons) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_FULLSCREEN lets content draw under the status bar. LAYOUT_STABLE keeps the insets
        // steady when bars show or hide.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(darkIcons ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags);
        // When the platform's status_bar_height dimen is not found, height 0 is passed.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        ChangeStatusBarUtil.changeStatusBar(id > 0 ? getResources().getDimensionPixelSize(id) : 0, statusBar);
    }

    /**
     * Hook for returning to the home page; screens with one (MainActivity) override it.
     */
    public void backToHome() {
    }
}
