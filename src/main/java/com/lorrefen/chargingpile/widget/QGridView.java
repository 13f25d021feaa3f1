/*
 * GridView that measures its height against a very large AT_MOST limit instead of the parent's
 * height spec, so it takes the full height of all its rows instead of a clipped height.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class QGridView extends GridView {

    public QGridView(Context context) {
        super(context);
    }

    public QGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 keeps the size within MeasureSpec's size bits, because the top
        // two bits carry the mode.
        int expanSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expanSpec);
    }

}
