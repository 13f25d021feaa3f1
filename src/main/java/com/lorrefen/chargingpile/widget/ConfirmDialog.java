/*
 * Shows a confirmation dialog built with MaterialDialog from a custom layout, and reports which of
 * its two buttons was pressed. Every public overload fills in defaults and calls the
 * eight-argument show. The defaults are the dialog_confirm layout, a width of 4/5 of the display,
 * the button texts from the layout, and a cancelable dialog. That method sizes and centres the
 * window, then sets the message and binds both buttons. Each button dismisses the dialog and then
 * calls the ConfirmListener.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorrefen.chargingpile.R;
import com.lorrefen.utils.debug.LogUtils;

public class ConfirmDialog {
    private static final String TAG = "ConfirmDialog";

    /**
     * 默认样式模态窗
     */
    public static void model(Context context, CharSequence msg, CharSequence cancel, CharSequence ok, final ConfirmListener listener) {
        // Keeps the default layout at 4/5 width and sets the caller's button labels. It passes
        // cancelOnTouch false, so neither an outside tap nor the back key closes the dialog; only
        // a button press ends it.
        show(context, msg, R.layout.dialog_confirm, true, cancel, ok, false, listener);
    }

    /**
     * 显示默认样式窗
     */
    public static void show(final Context context, CharSequence msg, final ConfirmListener listener) {
        show(context, msg, R.layout.dialog_confirm, listener);
    }

    /**
     * 显示默认样式窗
     */
    public static void show(final Context context, CharSequence msg, boolean isToastLong, final ConfirmListener listener) {
        show(context, msg, R.layout.dialog_confirm, isToastLong, listener);
    }

    /**
     * 显示自定义样式窗
     */
    public static void show(final Context context, CharSequence msg, int layoutId, final ConfirmListener listener) {
        show(context, msg, layoutId, true, listener);
    }

    /**
     * 显示自定义样式窗
     */
    public static void show(final Context context, CharSequence msg, int layoutId, boolean isToastLong, final ConfirmListener listener) {
        // Null labels leave the button texts from the layout unchanged, and the dialog stays
        // cancelable.
        show(context, msg, layoutId, isToastLong, null, null, true, listener);
    }

    /**
     * 显示自定义样式窗
     */
    public static void show(final Context context, CharSequence msg, int layoutId, boolean isToastLong, CharSequence cancelStr, CharSequence okStr, boolean cancelOnTouch, final ConfirmListener listener) {
        // The dialog is already on screen before its window is resized and its handlers are
        // attached. Any exception in the try block is only logged through LogUtils.ep and is not
        // rethrown.
        final MaterialDialog mDialog = new MaterialDialog.Builder(context)
                .customView(layoutId, false)
                .show();
        try {
            Window dialogWindow = mDialog.getWindow();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            Point outSize = new Point();
            windowManager.getDefaultDisplay().getSize(outSize);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            // The width is a fraction of the display width. On a display 1080 px wide this gives
            // 864 px when isToastLong is set and 540 px otherwise.
            if (isToastLong) {
                lp.width = outSize.x * 4 / 5;
            } else {
                lp.width = outSize.x / 2;
            }
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
            View mDialogView = mDialog.getCustomView();
            TextView tv_msg = (TextView) mDialogView.findViewById(R.id.tv_msg);
            // Without a movement method, clickable spans in the message would not respond to taps.
            if (msg instanceof SpannableString) {
                tv_msg.setMovementMethod(new LinkMovementMethod());  //注意！SpannableString setMovementMethod
            }
            tv_msg.setText(msg);
            // When the dialog stays cancelable, closing it by an outside tap or the back key calls
            // no listener, because onConfirm is only reached from the two buttons.
            if (!cancelOnTouch) {
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setCancelable(false);
            }

            TextView tv_retry = (TextView) mDialogView.findViewById(R.id.tv_btn_cancel);
            if (cancelStr != null) tv_retry.setText(cancelStr);

            tv_retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses first, then reports false for cancel. A null listener just closes
                    // the dialog.
                    mDialog.dismiss();
                    if (listener != null) {
                        listener.onConfirm(false);
                    }
                }
            });

            TextView tv_ok = (TextView) mDialogView.findViewById(R.id.tv_btn_ok);
            if (okStr != null) tv_ok.setText(okStr);

            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same order as cancel, but reports true.
                    mDialog.dismiss();
                    if (listener != null) {
                        listener.onConfirm(true);
                    }
                }
            });
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
    }

    public interface ConfirmListener {
        void onConfirm(boolean isConfirm);
    }
}
