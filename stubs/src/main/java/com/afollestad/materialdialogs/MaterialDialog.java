// Stand-in for MaterialDialog 0.9 (com.afollestad.materialdialogs): a plain Dialog showing a custom layout.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class MaterialDialog extends Dialog {
    private View mCustomView;

    private MaterialDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public View getCustomView() {
        return mCustomView;
    }

    public static class Builder {
        private final Context mContext;
        private int mLayoutRes;
        private boolean mWrapInScrollView;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            mLayoutRes = layoutRes;
            mWrapInScrollView = wrapInScrollView;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = new MaterialDialog(mContext);
            View view = LayoutInflater.from(mContext).inflate(mLayoutRes, new FrameLayout(mContext), false);
            dialog.mCustomView = view;
            if (mWrapInScrollView) {
                ScrollView scroll = new ScrollView(mContext);
                scroll.addView(view);
                view = scroll;
            }
            dialog.setContentView(view, view.getLayoutParams() != null ? view.getLayoutParams()
                    : new FrameLayout.LayoutParams(-1, -2));
            dialog.show();
            return dialog;
        }
    }
}
