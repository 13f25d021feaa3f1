/*
 * Shows a MaterialDialog with a title and one text field whose length is capped at maxLength
 * characters. The dialog is centred at 4/5 of the display width. The default overload calls the
 * layout-taking show with dialog_with_editor. OK passes the typed text to DismissListener.onOK,
 * cancel calls onCancel, and both dismiss the dialog first.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.graphics.Point;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorrefen.chargingpile.R;
import com.lorrefen.utils.debug.LogUtils;

public class EditDialog {
    private static final String TAG = "EditDialog";

    /**
     * 带标题的默认样式窗
     */
    public static void show(final Context context, String title, int maxLength, final DismissListener listener) {
        show(context, title, R.layout.dialog_with_editor, maxLength, listener);
    }

    /**
     * 显示带标题的自定义样式窗
     */
    public static void show(final Context context, String title, int layoutId, int maxLength, final DismissListener listener) {
        // The dialog is shown before it is styled. Exceptions in the try block are only logged
        // through LogUtils.ep.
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
            // Always 4/5 of the display width, so a display 1080 px wide gives 864 px.
            lp.width = outSize.x * 4 / 5;
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
            View mDialogView = mDialog.getCustomView();
            TextView tv_msg = (TextView) mDialogView.findViewById(R.id.tv_title);
            tv_msg.setText(title);

            TextView tv_retry = (TextView) mDialogView.findViewById(R.id.tv_btn_cancel);
            tv_retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses before the callback. Closing by an outside tap or the back key
                    // reaches neither onCancel nor onOK.
                    mDialog.dismiss();
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });

            final EditText etContent = (EditText) mDialogView.findViewById(R.id.et_content);
            // LengthFilter caps both typed and pasted input at maxLength characters.
            etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

            View tv_ok = mDialogView.findViewById(R.id.tv_btn_ok);
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialog.dismiss();
                    if (listener != null) {
                        // The text is read at click time, so it is whatever the field holds when
                        // OK is pressed, possibly empty.
                        listener.onOK(etContent.getText().toString());
                    }
                }
            });
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }
    }

    public interface DismissListener {
        void onCancel();

        void onOK(String content);
    }
}
