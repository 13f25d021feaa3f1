// Stand-in for Android-PickerView (com.bigkoo.pickerview): a dialog with cancel/submit and a row of wheels.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;

public abstract class BasePickerView {
    protected final PickerOptions mOptions;
    private final Dialog mDialog;
    private final LinearLayout mWheels;

    BasePickerView(PickerOptions options) {
        mOptions = options;
        mDialog = new Dialog(options.context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(options.context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(options.context);
        bar.setBackgroundColor(0xFFF5F5F5);
        bar.addView(button(options.textContentCancel, false));
        bar.addView(new View(options.context), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(button(options.textContentConfirm, true));
        root.addView(bar);
        mWheels = new LinearLayout(options.context);
        root.addView(mWheels);
        mDialog.setContentView(root);
        Window window = mDialog.getWindow();
        // The library shows a non-dialog picker inside the activity's decor view; this stub always
        // uses a Dialog and pins it to the bottom at full width.
        if (!options.isDialog) {
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private TextView button(String text, final boolean submit) {
        TextView tv = new TextView(mOptions.context);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mOptions.textSizeSubmitCancel);
        tv.setTextColor(0xFF057DFF);
        int pad = (int) (12 * mOptions.context.getResources().getDisplayMetrics().density);
        tv.setPadding(pad * 2, pad, pad * 2, pad);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (submit) onSubmit(v);
                mDialog.dismiss();
            }
        });
        return tv;
    }

    NumberPicker addWheel() {
        NumberPicker wheel = new NumberPicker(mOptions.context);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        wheel.setWrapSelectorWheel(false);
        mWheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    abstract void onSubmit(View v);

    public void show() {
        mDialog.show();
    }
}
