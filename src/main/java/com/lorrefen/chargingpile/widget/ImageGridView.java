/*
 * Measures a GridView to its full content height whenever expanded, so it shows every row instead
 * of scrolling inside its own bounds. isExpanded is fixed at true in the shown code.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lorrefen.utils.debug.LogUtils;

public class ImageGridView extends GridView {
    private static final String TAG = "ImageGridView";

    public ImageGridView(Context context) {
        super(context);
    }

    public ImageGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    boolean isExpanded = true;

    public boolean isExpanded() {
        return isExpanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            if (isExpanded()) {
                // Integer.MAX_VALUE >> 2 fits the size bits of a measure spec, and AT_MOST lets
                // the grid take all the height its rows need.
                int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
                super.onMeasure(widthMeasureSpec, expandSpec);
                ViewGroup.LayoutParams params = getLayoutParams();
                if (params != null) {
                    // The measured height is written back into the layout params so the parent
                    // lays the grid out at full size.
                    params.height = getMeasuredHeight();
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } catch (Exception exp) {
            LogUtils.ep(TAG, exp);
        }
    }
}
