/*
 * Builds a Toast from the toast_center layout with the given text, centres it and returns it
 * without showing it, so the caller calls show(). The icon keeps its layout visibility unless
 * iconRes is non-zero.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrefen.chargingpile.R;

/**
 * Toast centred on the screen with the text and, when iconRes is not 0, an icon above it.
 */
public class ToastCenter {
    public static Toast make(Context context, CharSequence text, int iconRes, int duration) {
        View view = LayoutInflater.from(context).inflate(R.layout.toast_center, null);
        ((TextView) view.findViewById(R.id.tv_toast_text)).setText(text);
        if (iconRes != 0) {
            ImageView icon = (ImageView) view.findViewById(R.id.iv_toast_icon);
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        }
        // A Toast with a custom view is created with new Toast and setView rather than makeText.
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        return toast;
    }
}
