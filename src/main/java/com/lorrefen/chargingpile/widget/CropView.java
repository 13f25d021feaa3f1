/*
 * Shows a drawable under a darkened overlay with a centred crop frame, and lets the user drag the
 * image with one finger and pinch it with two. Zoom stays between 1x and 5x of the size fitted on
 * first draw. The first onDraw after setDrawable lays out the fitted image rectangle and the
 * frame. Touch handling then moves and rescales mDrawableDst, and controlrange keeps the image
 * covering the screen width and the frame's height. getCropImage renders the image, cuts out the
 * frame region, undoes the zoom and resizes the result to the requested crop size.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * 可缩放，拖动，裁剪的ImageView
 */
public class CropView extends View {
    private String tag = "MyCropView";

    protected Context mContext;

    protected Drawable mDrawable;

    protected FloatDrawable mFloatDrawable;

    /**
     * Last single-finger position. Each move offsets the image by the distance from here, then
     * updates it.
     */
    private float oldX = 0;
    private float oldY = 0;

    /**
     * Two-finger positions from the previous scaling step, used as the baseline for the next
     * spacing ratio. They are zeroed when the gesture drops to one pointer.
     */
    private float oldx_0 = 0;
    private float oldy_0 = 0;
    private float oldx_1 = 0;
    private float oldy_1 = 0;

    private final int STATUS_Touch_SINGLE = 1;
    private final int STATUS_TOUCH_MULTI_START = 2;
    private final int STATUS_TOUCH_MULTI_TOUCHING = 3;


    /**
     * SINGLE drags the image, MULTI_START only records the two finger positions, and
     * MULTI_TOUCHING scales on each move.
     */
    private int mStatus = STATUS_Touch_SINGLE;

    /**
     * 默认成功捕捉到图片坐标：
     */
    private final int defaultCropWidth = 300;
    private final int defaultCropHeight = 300;

    /**
     * 要成功捕捉到图片的大小
     */
    private int cropWidth = 300;
    /**
     * Requested output size. configureBounds reads it as dp when sizing the frame, while
     * getCropImage uses it as pixels for the final bitmap.
     */
    private int cropHeight = 300;

    /**
     * 原始的宽高比
     */
    protected float oriRationWH = 0;

    /**
     * 在fitXY的状态下，最大的缩放比例
     */
    protected final float maxZoomOut = 5;

    /**
     * 在fitXY的状态下，最小的缩放比例
     */
    protected final float minZoomIn = 1;

    /**
     * 当前显示的缩放比例
     */
    protected float currentZoomIn = 1;

    /**
     * 原始的图标中位置信息
     * 左L1 上T1 右L2 下T2
     */
    protected Rect mDrawableSrc;

    /**
     * 但前显示的图片位置信息
     */
    protected Rect mDrawableDst;

    /**
     * 选择框的位置
     */
    protected Rect mDrawableFloat;

    /**
     * Set by setDrawable and cleared by configureBounds once the image and frame rectangles have
     * been laid out from the view size.
     */
    protected boolean isFrist = true;

    /**
     * Limits used by controlrange(). matrixleft stays 0, matrixrigth is the screen width, and
     * matrixtop and matrixbottom are the top and bottom of the crop frame, set when it is laid out.
     */
    private int matrixleft = 0;
    private int matrixrigth = 0;
    private int matrixtop = 0;
    private int matrixbottom = 0;

    public CropView(Context context) {
        super(context);
        init(context);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        try {
            if (Build.VERSION.SDK_INT >= 11) {
                // Turn off hardware acceleration here, or in manifest
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDrawableSrc = new Rect();
        mDrawableDst = new Rect();
        mDrawableFloat = new Rect();

        mFloatDrawable = new FloatDrawable(context);
    }

    /**
     * Resetting isFrist makes the next onDraw recompute the image placement and the frame for the
     * new drawable and crop size.
     */
    public void setDrawable(Drawable drawable, int cWidth, int cHeight) {
        mDrawable = drawable;
        cropWidth = cWidth;
        cropHeight = cHeight;
        isFrist = true;

        //右边界的值实际是屏幕的宽
        matrixrigth = mContext.getResources().getDisplayMetrics().widthPixels;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The state advances once per event while two or more pointers are down.
        if (event.getPointerCount() > 1) {
            if (mStatus == STATUS_Touch_SINGLE) {
                mStatus = STATUS_TOUCH_MULTI_START;
                oldx_0 = event.getX(0);
                oldy_0 = event.getY(0);
                oldx_1 = event.getX(1);
                oldy_1 = event.getY(1);
            } else if (mStatus == STATUS_TOUCH_MULTI_START) {
                mStatus = STATUS_TOUCH_MULTI_TOUCHING;
            }
        } else {
            // When the gesture drops from two fingers to one, the drag restarts from the remaining
            // pointer. Otherwise the image would jump by the distance the fingers had moved.
            if (mStatus == STATUS_TOUCH_MULTI_START || mStatus == STATUS_TOUCH_MULTI_TOUCHING) {
                oldx_0 = 0;
                oldy_0 = 0;
                oldx_1 = 0;
                oldy_1 = 0;
                oldX = event.getX();
                oldY = event.getY();
            }
            mStatus = STATUS_Touch_SINGLE;
        }

        switch (event.getAction()) {

            //触摸
            case MotionEvent.ACTION_DOWN:
                oldX = event.getX();
                oldY = event.getY();
                break;

            //滑动
            case MotionEvent.ACTION_MOVE:
                if (mStatus == STATUS_TOUCH_MULTI_TOUCHING) {
                    float x_0 = event.getX(0);
                    float y_0 = event.getY(0);
                    float x_1 = event.getX(1);
                    float y_1 = event.getY(1);
                    float h_old = Math.abs(oldx_1 - oldx_0);
                    float v_old = Math.abs(oldy_1 - oldy_0);
                    float h_new = Math.abs(x_1 - x_0);
                    float v_new = Math.abs(y_1 - y_0);
                    float currentZoom = 0;
                    // The axis whose finger spacing changed more sets the factor. A spacing change
                    // from 200 to 300 px gives 1.5; from 300 to 200 it gives about 0.67.
                    if (Math.abs(v_new - v_old) > Math.abs(h_new - h_old)) {
                        currentZoom = v_new / v_old;
                    } else {
                        currentZoom = h_new / h_old;
                    }

                    // Scaling keeps the current image centre fixed, and controlrange may then
                    // shift the rectangle to close gaps.
                    int dg_center_x = mDrawableDst.centerX();
                    int dg_center_y = mDrawableDst.centerY();
                    int newWidth = (int) (mDrawableDst.width() * currentZoom);
                    // Height follows from the original aspect ratio instead of being scaled on its
                    // own, so the image keeps its proportions.
                    int newHeight = (int) (newWidth / oriRationWH);

                    // Zoom is measured against the fitted width in mDrawableSrc and clamped to
                    // 1..5. Example with a src width of 800: a dst width of 1200 and a factor of
                    // 1.5 give 1800, a zoom of 2.25. A dst width of 3600 and a factor of 1.5 would
                    // give 5400, a zoom of 6.75, so the zoom is cut to 5 and the width to 4000.
                    currentZoomIn = (float) newWidth / (float) mDrawableSrc.width();
                    if (currentZoomIn >= maxZoomOut)
                    {
                        currentZoomIn = maxZoomOut;
                        newWidth = (int) (mDrawableSrc.width() * maxZoomOut);
                        newHeight = (int) (newWidth / oriRationWH);
                    } else if (currentZoomIn <= minZoomIn) {
                        currentZoomIn = minZoomIn;
                        newWidth = (int) (mDrawableSrc.width() * minZoomIn);
                        newHeight = (int) (newWidth / oriRationWH);
                    }

                    //重设mDrawableDst
                    mDrawableDst.set(dg_center_x - newWidth / 2, dg_center_y - newHeight / 2, dg_center_x
                            + newWidth / 2, dg_center_y + newHeight / 2);

                    //边界检测
                    controlrange();

                    invalidate();
                    Log.v("width():" + mDrawableSrc.width() + "height():" + mDrawableSrc.height(), "new width():" + mDrawableDst.width() + "new height():" + mDrawableDst.height());
                    Log.v((float) mDrawableSrc.height() / (float) mDrawableSrc.width() + "", "mDrawableDst:" + (float) mDrawableDst.height() / (float) mDrawableDst.width());

                    // The current positions become the baseline, so each move scales by the change
                    // since the previous event and the factors compound over the gesture.
                    oldx_0 = x_0;
                    oldy_0 = y_0;
                    oldx_1 = x_1;
                    oldy_1 = y_1;
                } else if (mStatus == STATUS_Touch_SINGLE) {
                    // Offsets are truncated to whole pixels while oldX and oldY keep the exact
                    // position, so sub-pixel remainders are dropped on every event.
                    int dX = (int) (event.getX() - oldX);
                    int dY = (int) (event.getY() - oldY);
                    oldX = event.getX();
                    oldY = event.getY();

                    if (dX == 0 && dY == 0) {
                        // do nothing
                    } else {
                        mDrawableDst.offset(dX, dY);
                        controlrange();
                        invalidate();
                    }

                }
                break;

            //弹起
            case MotionEvent.ACTION_UP:
                // Runs once when the finger lifts, after any clamping that controlrange did during
                // the moves.
                checkBounds();
                break;
        }
        return true;
    }

    /**
     * Pulls the image edges back so that no gap shows between the screen edges and the crop
     * frame's top and bottom. The image keeps its size.
     */
    private void controlrange() {
        // Width and height are captured first, so each edge correction moves the rectangle without
        // resizing it. The checks run left, right, top, bottom. If the image is narrower than the
        // screen or shorter than the frame, the right or bottom rule runs last and sets the
        // position. Example: on a screen 1080 px wide, an image with left at 50 and width 1200
        // moves to left 0, right 1200.
        int newHeight = mDrawableDst.height();
        int newWidth = mDrawableDst.width();
        if (mDrawableDst.left > matrixleft) {
            mDrawableDst.left = matrixleft;
            mDrawableDst.right = mDrawableDst.left + newWidth;
        }
        if (mDrawableDst.right < matrixrigth) {
            mDrawableDst.right = matrixrigth;
            mDrawableDst.left = matrixrigth - newWidth;
        }
        if (mDrawableDst.top > matrixtop) {
            mDrawableDst.top = matrixtop;
            mDrawableDst.bottom = mDrawableDst.top + newHeight;
        }
        if (mDrawableDst.bottom < matrixbottom) {
            mDrawableDst.bottom = matrixbottom;
            mDrawableDst.top = mDrawableDst.bottom - newHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawable == null) {
            return; // no drawable set
        }
        if (mDrawable.getIntrinsicWidth() == 0 || mDrawable.getIntrinsicHeight() == 0) {
            return; // nothing to draw (empty bounds)
        }
        // Bounds are applied on every draw; the first draw after setDrawable also lays out the
        // rectangles.
        configureBounds();

        mDrawable.draw(canvas);

        canvas.save();
        // Darkens everything outside the crop frame with translucent black. save and restore keep
        // this clip from affecting the frame drawable drawn next.
        canvas.clipRect(mDrawableFloat, Region.Op.DIFFERENCE);
        canvas.drawColor(Color.parseColor("#a0000000"));
        canvas.restore();

        mFloatDrawable.draw(canvas);
    }

    /**
     * 调整图片和定位框的位置
     */
    protected void configureBounds() {
        if (isFrist == true) {//只设置一次

            //图片的原始宽高比
            oriRationWH = (float) mDrawable.getIntrinsicWidth() / (float) mDrawable.getIntrinsicHeight();

            float density = mContext.getResources().getDisplayMetrics().density;

            int imageViewHeight = getHeight();
            int imageViewWidth = getWidth();

            // The image is shown at its intrinsic size in dp, capped at the view width, then
            // centred. Example: a 400×300 drawable at density 2 in a 1080×1600 view becomes
            // 800×600, placed at (140, 500). The height is not capped to the view.
            int maxWidth = (int) (mDrawable.getIntrinsicWidth() * density + 0.5F);
            int newMaxWidth = Math.min(imageViewWidth, maxWidth);
            int newMaxHeight = (int) (newMaxWidth / oriRationWH);

            int width = newMaxWidth;
            int height = newMaxHeight;

            int Left = (imageViewWidth - width) / 2;
            int Top = (imageViewHeight - height) / 2;
            mDrawableSrc.set(Left, Top, Left + width, Top + height);
            // mDrawableSrc stays as the zoom-1 reference; only mDrawableDst moves and scales
            // afterwards.
            mDrawableDst.set(mDrawableSrc);

            // 默认切割精度长宽
            int fWidth = dipTopx(mContext, cropWidth);
            int fHeight = dipTopx(mContext, cropHeight);

            // 当切割精度比切割框大的时候，设置切割精度等于切割栏长宽
            if (fWidth > getWidth()) {
                fWidth = getWidth();
                // Height is recomputed from the requested crop proportions so the frame keeps its
                // shape. Example: 300×200 dp at density 3 on a view 720 px wide gives 900 px, cut
                // to 720 wide and 200×720/300 = 480 high.
                fHeight = cropHeight * fWidth / cropWidth;
            }

            if (fHeight > getHeight()) {
                fHeight = getHeight();
                fWidth = cropWidth * fHeight / cropHeight;
            }

            // 切割框再切割画布中的位置
            Left = (getWidth() - fWidth) / 2;
            Top = (getHeight() - fHeight) / 2;
            mDrawableFloat.set(Left, Top, Left + fWidth, Top + fHeight);
            // The frame's top and bottom become controlrange's vertical limits, so the image is
            // held to cover the frame vertically.
            matrixtop = mDrawableFloat.top;
            matrixbottom = mDrawableFloat.bottom;

            isFrist = false;
        }

        mDrawable.setBounds(mDrawableDst);
        mFloatDrawable.setBounds(mDrawableFloat);

    }

    /**
     * Only limits how far the image can sit fully outside the view; it does not bring it back into
     * view. An image beyond the left or top edge is moved until its far edge touches that view
     * edge. One beyond the right or bottom edge is placed to start exactly at the view edge.
     */
    protected void checkBounds() {
        int left = mDrawableDst.left;
        int top = mDrawableDst.top;

        //需要改变的标志
        boolean change = false;

        //图片完全移出左侧
        if (left < -mDrawableDst.width()) {
            left = -mDrawableDst.width();
            change = true;
        }

        //图片完全移出上侧
        if (top < -mDrawableDst.height()) {
            top = -mDrawableDst.height();
            change = true;
        }


        //图片完全移出右侧
        if (mDrawableDst.left > getWidth()) {
            left = getWidth();
            change = true;
        }

        //图片完全移出下侧
        if (mDrawableDst.top > getHeight()) {
            top = getHeight();
            change = true;
        }

        if (change) {
            // offsetTo moves the rectangle without changing its size.
            mDrawableDst.offsetTo(left, top);
            invalidate();
        }
    }

    public Bitmap getCropImage() {
        // Renders only the drawable at its current bounds, without the overlay or frame, into a
        // view-sized RGB_565 bitmap, which has no alpha. It needs a drawable and a prior layout
        // and draw, since the view size and the frame come from there.
        final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        mDrawable.draw(canvas);

        Matrix matrix = new Matrix();
        // The scale undoes the zoom so the cut is in fitted-image pixels. At a zoom of 2 the scale
        // is 0.5, and a 900×900 frame yields about 450×450 before the final resize.
        float scale = (float) mDrawableSrc.width() / (float) mDrawableDst.width();
        matrix.postScale(scale, scale);

        Bitmap bitmapNew = Bitmap.createBitmap(bitmap, mDrawableFloat.left, mDrawableFloat.top,
                mDrawableFloat.width(), mDrawableFloat.height(), matrix, true);

        // The full-view bitmap is freed once the frame region has been copied out. The result is
        // then resized to cropWidth×cropHeight, taken as pixels.
        bitmap.recycle();

        // At the requested size already, the same bitmap comes back and must not be recycled.
        Bitmap bitmapScale = Bitmap.createScaledBitmap(bitmapNew, cropWidth, cropHeight, false);
        if (bitmapScale != bitmapNew) {
            bitmapNew.recycle();
        }

        return bitmapScale;
    }

    /**
     * Converts dp to px, rounding to nearest: 300 dp is 600 px at density 2.0 and 450 px at
     * density 1.5.
     */
    public int dipTopx(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5F);
    }

}
