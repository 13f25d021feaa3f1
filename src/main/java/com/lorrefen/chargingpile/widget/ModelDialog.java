/*
 * Shows a centred message dialog with a custom layout that is four-fifths of the screen wide, and
 * returns it already showing.
 */
package com.lorrefen.chargingpile.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorrefen.chargingpile.R;
import com.lorrefen.utils.debug.LogUtils;

public class ModelDialog {
    private static final String TAG = "ModelDialog";
    public static AlertDialog show(Context context, String message) {
        // show() creates the window and installs the dialog's own content first, so the custom
        // layout set next replaces it.
        AlertDialog dialog = new AlertDialog.Builder(context).show();
        try {
            Window window = dialog.getWindow();
            window.setContentView(R.layout.dialog_model);

            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

            // A transparent window background leaves only the layout's own background visible.
            window.setBackgroundDrawableResource(android.R.color.transparent);

            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            WindowManager.LayoutParams lp = window.getAttributes();
            // On a display 1080 pixels wide, for example, the dialog is 1080 * 4 / 5 = 864 pixels
            // wide.
            lp.width =  size.x * 4 / 5;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);

            TextView tvContent = window.findViewById(R.id.tv_content);
            tvContent.setText(message);
        } catch (Exception e) {
            LogUtils.ep(TAG, e);
        }

        return dialog;
    }
}
