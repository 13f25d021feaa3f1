// Stand-in for SimpleRatingBar (com.iarcuschin.simpleratingbar): a row of stars; a touch sets the rating.
// Reads android:numStars, android:rating, android:stepSize and android:isIndicator from the layout.
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SimpleRatingBar extends View {
    public interface OnRatingBarChangeListener {
        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }

    /**
     * These are the platform RatingBar attributes. The real SimpleRatingBar is set up through its
     * own srb_-prefixed attributes, such as srb_numberOfStars, which this stub does not read.
     */
    private static final int[] ATTRS = {android.R.attr.numStars, android.R.attr.rating,
            android.R.attr.stepSize, android.R.attr.isIndicator};
    private int mNumStars;
    private float mRating;
    private float mStepSize;
    private boolean mIsIndicator;
    private OnRatingBarChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStar = new Path();

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mNumStars = Math.max(1, a.getInt(0, 5));
        mStepSize = a.getFloat(2, 0.5f);
        mIsIndicator = a.getBoolean(3, false);
        mRating = a.getFloat(1, 0f);
        a.recycle();
        mPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        mListener = listener;
    }

    public float getRating() {
        return mRating;
    }

    public void setRating(float rating) {
        update(rating, false);
    }

    private void update(float rating, boolean fromUser) {
        rating = Math.max(0f, Math.min(mNumStars, rating));
        if (rating == mRating) return;
        mRating = rating;
        invalidate();
        if (mListener != null) mListener.onRatingChanged(this, rating, fromUser);
    }

    private float starSize() {
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float w = (getWidth() - getPaddingLeft() - getPaddingRight()) / (mNumStars * 1.2f - 0.2f);
        return Math.max(1f, Math.min(h, w));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float star = 24 * getResources().getDisplayMetrics().density;
        int w = (int) (star * (mNumStars * 1.2f - 0.2f)) + getPaddingLeft() + getPaddingRight();
        int h = (int) star + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = starSize();
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        for (int i = 0; i < mNumStars; i++) {
            float left = getPaddingLeft() + i * size * 1.2f;
            mStar.reset();
            for (int p = 0; p < 10; p++) {
                double angle = Math.PI * p / 5 - Math.PI / 2;
                float r = (p % 2 == 0 ? 0.5f : 0.2f) * size;
                float x = left + size / 2 + (float) (r * Math.cos(angle));
                float y = top + size * 0.55f + (float) (r * Math.sin(angle));
                if (p == 0) mStar.moveTo(x, y); else mStar.lineTo(x, y);
            }
            mStar.close();
            float fill = Math.max(0f, Math.min(1f, mRating - i));
            if (fill > 0) {
                canvas.save();
                canvas.clipRect(left, top, left + size * fill, top + size);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(0xFFFFB300);
                canvas.drawPath(mStar, mPaint);
                canvas.restore();
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(0xFFFFA000);
            canvas.drawPath(mStar, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mIsIndicator || !isEnabled()) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
        float size = starSize();
        float x = event.getX() - getPaddingLeft();
        int i = (int) Math.floor(x / (size * 1.2f));
        float raw = i + Math.max(0f, Math.min(1f, (x - i * size * 1.2f) / size));
        float step = mStepSize > 0 ? mStepSize : 1f;
        update((float) Math.ceil(raw / step - 1e-4) * step, true);
        return true;
    }
}
