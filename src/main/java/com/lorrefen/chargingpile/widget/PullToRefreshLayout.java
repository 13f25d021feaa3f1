/*
 * Turns vertical drags into one shared offset that moves head, content and foot together, and runs
 * a small state machine for refresh and load-more. A touch is intercepted once a move passes the
 * touch slop in a direction the Pullable child allows; onTouchEvent then sets the offset to half
 * the drag. On release the offset decides the action: past the head height it refreshes, past the
 * foot height it loads, otherwise it springs back. The caller ends the busy state with
 * refreshFinish or loadMoreFinish, which shows the result briefly and animates back to IDLE.
 */
package com.lorrefen.chargingpile.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorrefen.chargingpile.R;

/**
 * Wraps one Pullable child (its first XML child): pulling down past the head's height refreshes, pulling up at the
 * end past the foot's height loads more; head and foot show the state until refreshFinish / loadMoreFinish.
 */
public class PullToRefreshLayout extends FrameLayout {
    /**
     * IDLE allows a new pull. REFRESHING and LOADING wait for the matching finish call. DONE
     * covers the result message and the spring-back.
     */
    private static final int IDLE = 0, REFRESHING = 1, LOADING = 2, DONE = 3;

    private int mState = IDLE;
    private int mPull; // 1 pulling down, -1 pulling up, 0 none
    private float mDownY, mOffset;
    private final int mTouchSlop;
    private View mContent, mHead, mFoot;
    private OnRefreshListener mListener;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener l) {
        mListener = l;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContent = getChildAt(0);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Head and foot share one state layout. The foot is pinned to the bottom, and both are
        // added after the content so they draw above it.
        mHead = inflater.inflate(R.layout.pull_to_refresh_state, this, false);
        mFoot = inflater.inflate(R.layout.pull_to_refresh_state, this, false);
        ((LayoutParams) mFoot.getLayoutParams()).gravity = Gravity.BOTTOM;
        addView(mHead);
        addView(mFoot);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reapplying the offset after layout places head and foot by their measured heights, which
        // are 0 before the first layout.
        setOffset(mOffset);
    }

    private void setOffset(float offset) {
        mOffset = offset;
        // The head sits just above the content and the foot just below it. E.g. with a head height
        // of 120 and an offset of 60, the head is at -60, half showing.
        mHead.setTranslationY(offset - mHead.getHeight());
        mContent.setTranslationY(offset);
        mFoot.setTranslationY(offset + mFoot.getHeight());
        if (mPull > 0) {
            showState(mHead, offset >= mHead.getHeight() ? "释放立即刷新" : "下拉刷新", false);
        } else if (mPull < 0) {
            showState(mFoot, -offset >= mFoot.getHeight() ? "释放立即加载" : "上拉加载更多", false);
        }
    }

    private void showState(View v, String text, boolean busy) {
        ((TextView) v.findViewById(R.id.tv_pull_state)).setText(text);
        v.findViewById(R.id.pb_pull_state).setVisibility(busy ? VISIBLE : GONE);
    }

    private boolean startPull(float dy) {
        // A pull starts only in IDLE and only once the drag is past the slop, so a busy or
        // finishing layout ignores new pulls.
        if (mState != IDLE || Math.abs(dy) <= mTouchSlop) {
            return false;
        }
        Pullable p = (Pullable) mContent;
        if (dy > 0 ? p.canPullDown() : p.canPullUp()) {
            mPull = dy > 0 ? 1 : -1;
        }
        // mPull stays 0 when the child can't be pulled that way, so the gesture is left to the
        // child.
        return mPull != 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mPull = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - mDownY;
            // The listener hears every move before the pull check, with true when the finger has
            // moved up.
            mListener.onScroll(dy < 0);
            return mPull != 0 || startPull(dy);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPull = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (mPull != 0 || startPull(dy)) {
                    // Half the drag, clamped to the pull's own direction. E.g. dragging down 300
                    // px gives an offset of 150, and moving back above the start stops at 0.
                    setOffset(mPull > 0 ? Math.max(0, dy / 2) : Math.min(0, dy / 2));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
        }
        return true;
    }

    private void release() {
        if (mPull == 0) {
            return;
        }
        mPull = 0;
        // The offset is compared to the measured heights. With a head of 120, an offset of 150
        // refreshes, while 100 springs back.
        if (mOffset >= mHead.getHeight()) {
            mState = REFRESHING;
            showState(mHead, "正在刷新...", true);
            animateTo(mHead.getHeight());
            mListener.onRefresh(this);
        } else if (-mOffset >= mFoot.getHeight()) {
            mState = LOADING;
            showState(mFoot, "正在加载...", true);
            animateTo(-mFoot.getHeight());
            mListener.onLoadMore(this);
        } else {
            hide();
        }
    }

    private ValueAnimator animateTo(float target) {
        ValueAnimator anim = ValueAnimator.ofFloat(mOffset, target).setDuration(200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                setOffset((Float) a.getAnimatedValue());
            }
        });
        anim.start();
        return anim;
    }

    private void hide() {
        mState = DONE;
        // IDLE returns only when the spring-back ends, so no pull can start mid-animation.
        animateTo(0).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mState = IDLE;
            }
        });
    }

    private void finish(int state, View v, String text) {
        // Ignored unless the layout is busy with the same action, e.g. loadMoreFinish during a
        // refresh does nothing.
        if (mState != state) {
            return;
        }
        mState = DONE;
        showState(v, text, false);
        // The result text stays for 600 ms before the spring-back.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, 600);
    }

    public void refreshFinish(boolean success) {
        finish(REFRESHING, mHead, success ? "刷新成功" : "刷新失败");
    }

    public void loadMoreFinish(boolean success) {
        finish(LOADING, mFoot, success ? "加载完成" : "加载失败");
    }

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);

        void onScroll(boolean isScrollUp);
    }
}
