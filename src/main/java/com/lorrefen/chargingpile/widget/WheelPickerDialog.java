/*
 * Shows the items in a NumberPicker inside an AlertDialog and reports the result through
 * DismissListener. Values run from 0 to size−1, with the strings displayed in their place, so the
 * picker's value is the index into items.
 */
package com.lorrefen.chargingpile.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import java.util.List;

/**
 * One-column wheel dialog: reports the zero-based index on confirm, or onCancel.
 */
public class WheelPickerDialog {
    public static void show(Context context, List<String> items, final DismissListener listener) {
        final NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(items.size() - 1);
        picker.setDisplayedValues(items.toArray(new String[0]));
        // Without wrapping, the first and last items are the ends of the wheel. Blocking
        // descendant focus keeps the picker's text field from getting focus, so the value is
        // chosen by scrolling rather than typing.
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        new AlertDialog.Builder(context)
                .setView(picker)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSelect(picker.getValue());
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .show();
    }

    public interface DismissListener {
        void onSelect(int index);

        void onCancel();
    }
}
