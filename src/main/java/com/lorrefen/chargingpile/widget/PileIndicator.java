/*
 * Shows a charging pile's status as a coloured ring with text labels. PileIndicator inflates its
 * layout once, keeps references to the child views, and setStatus maps each status constant to a
 * ring colour, a full ring, label texts and colours, and the visibility of the percent group. The
 * nested CircleProgressView draws a fixed-colour background circle and then an arc from the top
 * whose length follows mCurrent, in the progress paint's colour. Its setters don't redraw, so
 * setStatus invalidates the ring after changing it.
 */
package com.lorrefen.chargingpile.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorrefen.chargingpile.R;
import com.lorrefen.chargingpile.data.StationBean;

/**
 * 桩状态指示器
 *
 */

public class PileIndicator extends FrameLayout {

    private TextView mTvStatusDesc;
    private ViewGroup mVgPercent;
    private TextView mTvPercent;
    private TextView mTvPercentSymbol;
    private TextView mTvAppointment;
    private CircleProgressView mCircle;

    public PileIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public PileIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PileIndicator(Context context,
                         AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The attrs argument is not read here. Every view found below must exist in the inflated
     * layout, or the later calls in setStatus will hit null.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.widget_charge_progress, this);

        mCircle = findViewById(R.id.cc_progress);
        mVgPercent = findViewById(R.id.ll_charge_progress_percent);
        mTvPercent = findViewById(R.id.tv_charge_progress_percent);
        mTvPercentSymbol = findViewById(R.id.tv_charge_progress_percent_symbol);
        mTvStatusDesc = findViewById(R.id.tv_charge_progress_desc);
        mTvAppointment = findViewById(R.id.tv_appointment);
    }

    /**
     * 设置枪状态
     *
     * @param status 状态值
     */
    public void setStatus(int status) {

        // Every handled case sets the ring to 100, so it is always full and only its colour tells
        // the states apart. An unmatched status falls to default, which changes nothing and keeps
        // whatever the previous call set.
        switch (status) {

            case StationBean.Pile.STATUS_OFFLINE:
                mCircle.setProgressColor(Color.parseColor("#a0a0a0"));
                mCircle.setCurrent(100);

                // Hiding the percent group leaves mTvPercent's earlier text and colour in place,
                // which is harmless while the group stays hidden.
                mVgPercent.setVisibility(GONE);
                mTvStatusDesc.setText("离网");
                mTvStatusDesc.setTextColor(Color.parseColor("#a0a0a0"));
                break;
            case StationBean.Pile.STATUS_FREE:
                mCircle.setProgressColor(Color.parseColor("#35ba00"));
                mCircle.setCurrent(100);

                mVgPercent.setVisibility(GONE);
                mTvStatusDesc.setText("空闲");
                mTvStatusDesc.setTextColor(Color.parseColor("#35ba00"));
                break;
            case StationBean.Pile.STATUS_APPOINT:
                mCircle.setProgressColor(Color.parseColor("#47c1e3"));
                mCircle.setCurrent(100);

                mVgPercent.setVisibility(VISIBLE);
                mTvPercent.setText("占用");
                mTvPercent.setTextColor(Color.parseColor("#47c1e3"));
                mTvStatusDesc.setText("预约");
                mTvStatusDesc.setTextColor(Color.parseColor("#47c1e3"));
                break;
            case StationBean.Pile.STATUS_OCCUPY:
                // In this case the ring uses a different colour from the two labels below it.
                mCircle.setProgressColor(Color.parseColor("#baeaf3"));
                mCircle.setCurrent(100);

                mVgPercent.setVisibility(VISIBLE);
                mTvPercent.setText("占用");
                mTvPercent.setTextColor(Color.parseColor("#47c1e3"));
                mTvStatusDesc.setText("未充电");
                mTvStatusDesc.setTextColor(Color.parseColor("#47c1e3"));
                break;
            case StationBean.Pile.STATUS_CHARGING:
                mCircle.setProgressColor(Color.parseColor("#ff5b01"));
                mCircle.setCurrent(100);

                mVgPercent.setVisibility(VISIBLE);
                mTvPercent.setText("占用");
                mTvPercent.setTextColor(Color.parseColor("#ff5b01"));
                mTvStatusDesc.setText("充电中");
                mTvStatusDesc.setTextColor(Color.parseColor("#ff5b01"));
                break;
            case StationBean.Pile.STATUS_FAULT:
                mCircle.setProgressColor(Color.parseColor("#a0a0a0"));
                mCircle.setCurrent(100);

                mVgPercent.setVisibility(GONE);
                mTvStatusDesc.setText("故障");
                mTvStatusDesc.setTextColor(Color.parseColor("#a0a0a0"));
                break;
            default:
                break;
        }
        // setCurrent and setProgressColor only store values, so without this redraw the ring would
        // keep its old look until something else invalidated it.
        mCircle.invalidate();
    }

    public static class CircleProgressView extends View {

        private Paint mBgPaint;
        private Paint mProgressPaint;
        private float mProgressWidth;
        private int mProgressColor = Color.RED;
        private int mCurrent;
        /**
         * Reused on every draw so that onDraw allocates no new rectangle.
         */
        private RectF mRectF = new RectF();

        private ValueAnimator mAnimator;

        /**
         * Degrees in Android's canvas convention: 0 is the right-hand side and positive angles
         * turn clockwise.
         */
        private float startAngle;
        /**
         * Fixed at 2 in init, so startAngle always ends up at -90, the top of the circle.
         */
        private int locationStart;

        private int tCurrent = -1;

        public CircleProgressView(Context context) {
            this(context, null);
        }

        public CircleProgressView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public CircleProgressView(Context context,
                                  AttributeSet attrs,
                                  int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init(context, attrs);
        }

        private void init(Context context, AttributeSet attrs) {

            // 自定义属性
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PileIndicator);
            // 起始位置
            this.locationStart = 2;
            // 4dp is used when the width is not set. The paints below read mProgressWidth, so this
            // must come first.
            this.mProgressWidth = ta.getDimension(R.styleable.PileIndicator_pi_progressWidth, dp2px(context, 4));

            // The TypedArray must not be used after this call.
            ta.recycle();

            // 背景底圆画笔
            mBgPaint = new Paint();
            mBgPaint.setAntiAlias(true);                                            // 设置抗锯齿
            mBgPaint.setStrokeWidth(mProgressWidth);                                 // 底圆宽度
            mBgPaint.setStyle(Paint.Style.STROKE);
            mBgPaint.setColor(Color.parseColor("#e8e8e8"));
            mBgPaint.setStrokeCap(Paint.Cap.ROUND);                                 // 设置画笔笔刷样式

            // 进度画笔
            mProgressPaint = new Paint();
            mProgressPaint.setAntiAlias(true);
            mProgressPaint.setStyle(Paint.Style.STROKE);
            mProgressPaint.setStrokeWidth(mProgressWidth);
            mProgressPaint.setColor(mProgressColor);
            mProgressPaint.setStrokeCap(Paint.Cap.ROUND);

            // Each value from 1 to 4 moves the start a quarter turn clockwise, beginning at the
            // left. Any other value would leave startAngle at 0.
            if (locationStart == 1) {
                // 起始位置为左边
                startAngle = -180;
            } else if (locationStart == 2) {
                // 起始位置为顶部
                startAngle = -90;
            } else if (locationStart == 3) {
                // 起始位置为右边
                startAngle = 0;
            } else if (locationStart == 4) {
                // 起始位置为底部
                startAngle = 90;
            }
        }

        /**
         * Keeps the view square by using the smaller of the two offered sizes for both sides. For
         * example, 200 by 120 is measured as 120 by 120.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // 测量宽高
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // 不规则的时候取最小值
            if (width >= height) {
                width = height;
            }
            setMeasuredDimension(width, width);
        }

        /**
         * The arc rectangle is inset by half the stroke width so the stroke stays inside the view.
         * For example, a 100 px view with an 8 px stroke gets the rectangle 4,4 to 96,96.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            // 画外层的大圆环
            // 定义的圆弧的形状和大小范围
            mRectF.set(mProgressWidth / 2,
                    mProgressWidth / 2,
                    getWidth() - mProgressWidth / 2,
                    getHeight() - mProgressWidth / 2);

            // 根据进度画圆弧
            // 底圆, 全图
            canvas.drawArc(mRectF, 0, 360, false, mBgPaint);

            // The product is worked out in int arithmetic before conversion, so fractions are
            // dropped. For example, 33 gives 11880 / 100 = 118 degrees and 100 gives a full 360.
            // The background circle drawn just above lies under this arc.
            float sweepAngle = mCurrent * 360 / 100;
            canvas.drawArc(mRectF, startAngle, sweepAngle, false, mProgressPaint);
        }

        public int getCurrent() {
            return mCurrent;
        }

        /**
         * Only stores the value. The ring shows it after the next invalidate.
         */
        public void setCurrent(int current) {
            this.mCurrent = current;
        }

        /**
         * Updates the paint at once so the next onDraw uses the new colour, but does not trigger
         * that draw.
         */
        public void setProgressColor(int progressColor) {
            this.mProgressColor = progressColor;
            mProgressPaint.setColor(this.mProgressColor);
        }

        public void destroy() {
            if (mAnimator != null) {
                mAnimator.cancel();
            }
        }

        /**
         * Adding 0.5 before the cast rounds to the nearest pixel. For example, 4 dp at density
         * 2.625 gives 10.5 + 0.5 = 11 px.
         */
        int dp2px(Context context, float dp) {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (dp * scale + 0.5f);
        }
    }
}
