/*
 * Wraps a full-width PopupWindow that opens at a given y offset and, in its default layout, holds
 * a ButtonGroup. build inflates the layout, sizes the window from the display, and wires an
 * optional v_outerside view to close it. addButtons fills the group and makes any selection change
 * close the window. The accessors that touch the group throw for instances built from a caller's
 * layout id. dismiss and submit both close the window but record which one was used, and an
 * OnDismissListener can read that through isSubmitted.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lorrefen.chargingpile.R;
import com.lorrefen.utils.debug.LogUtils;

public class ButtonGroupDropDown {
    final private static String TAG = "ButtonGroupDropDown";
    /**
     * One shared Exception instance, thrown by each group accessor when the popup was built from a
     * caller-supplied layout.
     */
    final private static Exception CUSTOM_LAYOUT_EXCEPTION = new Exception("自定义Layout不可调用");

    private ButtonGroup mButtonGroup;
    /**
     * Set to false by dismiss and to true by submit, so code that runs after the window closes can
     * tell the two apart.
     */
    private boolean mSubmitted = false;
    private PopupWindow mWindow;
    private int mLocationY;
    private View mParent;
    private boolean mIsCustomView;

    private ButtonGroupDropDown(PopupWindow window, View parent, int locationY, boolean isCustomView) {
        mWindow = window;
        mLocationY = locationY;
        mParent = parent;
        mIsCustomView = isCustomView;
    }

    /**
     * The layout-id overload marks every popup as custom, so this overload clears the flag
     * afterwards because its layout contains bg_container.
     */
    public static ButtonGroupDropDown build(Context context, View parent, int locationY) {
        ButtonGroupDropDown bgdd = build(context, parent, locationY, R.layout.drop_down_button_group);
        bgdd.mIsCustomView = false;
        return bgdd;
    }

    public static ButtonGroupDropDown build(Context context, View parent, int locationY, int layoutId) {
        // 装载Layout
        View layout = LayoutInflater.from(context).inflate(layoutId,
                null, false);

        // 绑定事件
        View v = layout.findViewById(R.id.v_outerside);
        // The handler finds its owner through the view's tag, which is set at the end of build. A
        // missing tag or any failure during dismiss is swallowed.
        if (null != v) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ((ButtonGroupDropDown) v.getTag()).dismiss();
                    } catch (Exception e) {
                    }
                }
            });
        }

        // 计算尺寸
        WindowManager wm = null;
        // Example: on a 1080x1920 display with locationY 300, the window is 1080x1620 and covers
        // everything below that offset. If the size lookup fails, size stays at 0,0 and the width
        // becomes 0.
        Point size = new Point();
        try {
            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getSize(size);
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }

        // 创建窗体
        PopupWindow window = new PopupWindow(
                layout, size.x, size.y - locationY, true);
        // Because the constructor's focusable flag is true and outside touches are enabled, a tap
        // outside the popup closes it.
        window.setOutsideTouchable(true);
        window.setTouchable(true);

        // 返回构造对象
        ButtonGroupDropDown bgdd = new ButtonGroupDropDown(window, parent, locationY, true);

        // 注册到layout
        if (null != v) {
            v.setTag(bgdd);
        }

        return bgdd;
    }

    public ButtonGroupDropDown addButtons(String[] items) throws Exception {
        return addButtons(items, false);
    }

    /**
     * Valid only on a default-layout instance. Every change reported by the group, including a
     * deselect to -1, calls dismiss, so a selection alone never counts as submitted.
     */
    public ButtonGroupDropDown addButtons(String[] items, boolean mustSelectOne) throws Exception {
        if (mIsCustomView) {
            throw CUSTOM_LAYOUT_EXCEPTION;
        }
        mButtonGroup = mWindow.getContentView().findViewById(R.id.bg_container);
        mButtonGroup.addButtons(items, mustSelectOne);
        mButtonGroup.setOnSelectChange(new ButtonGroup.OnSelectChange() {
            @Override
            public void onChange(int index) {
                dismiss();
            }
        });
        return this;
    }

    /**
     * If addButtons has not run, mButtonGroup is null, so select does nothing and getCurrent
     * returns -1.
     */
    public ButtonGroupDropDown select(int index) throws Exception {
        if (mIsCustomView) {
            throw CUSTOM_LAYOUT_EXCEPTION;
        }
        if (null != mButtonGroup) {
            mButtonGroup.setCurrent(index);
        }
        return this;
    }

    public int getCurrent() throws Exception {
        if (mIsCustomView) {
            throw CUSTOM_LAYOUT_EXCEPTION;
        }
        if (null != mButtonGroup) {
            return mButtonGroup.getCurrent();
        }
        return -1;
    }

    public CharSequence getCurrentTitle() throws Exception {
        if (mIsCustomView) {
            throw CUSTOM_LAYOUT_EXCEPTION;
        }
        if (null != mButtonGroup) {
            return mButtonGroup.getCurrentTitle();
        }
        return null;
    }

    public ButtonGroupDropDown show() {
        if (null != mWindow) {
            // NO_GRAVITY with x 0 places the popup's top-left corner at (0, mLocationY) in the
            // window that holds mParent.
            mWindow.showAtLocation(mParent, Gravity.NO_GRAVITY, 0, mLocationY);
        }
        return this;
    }

    public ButtonGroupDropDown setOnDismissListener(OnDismissListener listener) {
        if (null != mWindow) {
            mWindow.setOnDismissListener(listener);
        }
        return this;
    }

    public void dismiss() {
        // The flag is set before mWindow.dismiss so that the dismiss listener it triggers reads
        // the right value; submit follows the same order.
        mSubmitted = false;
        if (null != mWindow) {
            mWindow.dismiss();
        }
    }

    public void submit() {
        mSubmitted = true;
        if (null != mWindow) {
            mWindow.dismiss();
        }
    }

    public boolean isSubmitted() {
        return mSubmitted;
    }

    public View getContentView() {
        if (null != mWindow) {
            return mWindow.getContentView();
        }
        return null;
    }

    public interface OnDismissListener extends PopupWindow.OnDismissListener {
    }
}
