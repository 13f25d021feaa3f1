/*
 * Draws a crop frame inside its bounds with two white paints: a 1 dp outline, and 4 dp corner
 * strokes 20 dp long, all sized by screen density. Alpha and colour filter are applied to both
 * paints, so the frame changes as one.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Crop frame: a thin border with thick corner marks inside the bounds.
 */
public class FloatDrawable extends Drawable {
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mCornerLen;

    public FloatDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStrokeWidth(density);
        mCornerPaint.setColor(Color.WHITE);
        mCornerPaint.setStrokeWidth(4 * density);
        // Corner mark length in pixels, e.g. 40 at density 2.
        mCornerLen = 20 * density;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        canvas.drawRect(r, mLinePaint);
        float l = r.left, t = r.top, rt = r.right, b = r.bottom, n = mCornerLen;
        // Eight segments, two per corner, each as x0,y0,x1,y1. At each corner one segment runs
        // inward horizontally and one vertically, so the marks stay inside the bounds.
        canvas.drawLines(new float[]{l, t, l + n, t, l, t, l, t + n, rt, t, rt - n, t, rt, t, rt, t + n,
                l, b, l + n, b, l, b, l, b - n, rt, b, rt - n, b, rt, b, rt, b - n}, mCornerPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mLinePaint.setAlpha(alpha);
        mCornerPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mLinePaint.setColorFilter(colorFilter);
        mCornerPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
