/*
 * ImageView that, when clicked, opens a share dialog for the StationBean stored in its tag. The
 * click listener is attached in onFinishInflate, so only instances inflated from XML get it.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lorrefen.chargingpile.data.StationBean;
import com.lorrefen.utils.share.ShareApp;

public class ShareActionButton extends ImageView implements View.OnClickListener {
    private Context mContext;

    public ShareActionButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ShareActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ShareActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        onAction(mContext, v);
    }

    /**
     * Static, so other views can trigger the same action by holding a StationBean tag. Any
     * exception is swallowed, including a ClassCastException from a tag of another type, and then
     * no dialog appears.
     */
    public static void onAction(Context context, View view) {
        try {
            ShareApp.showDialog(context, (StationBean) view.getTag());
        } catch (Exception e) {
        }
    }
}
