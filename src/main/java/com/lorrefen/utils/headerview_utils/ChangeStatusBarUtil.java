/*
 * Sets a view to full parent width and the given height in pixels, using params of the type a
 * LinearLayout parent expects.
 */
package com.lorrefen.utils.headerview_utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ChangeStatusBarUtil{

    public static void changeStatusBar(int height, View statusBar) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        statusBar.setLayoutParams(layoutParams);
    }

}
