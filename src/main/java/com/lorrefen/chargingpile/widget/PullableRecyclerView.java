/*
 * Extends RecyclerView with two checks, canPullDown and canPullUp, that tell whether the list is
 * scrolled to its first or its last item. They work with linear, grid and staggered grid layout
 * managers. Each check first reads its own flag, set through setCanPullDown or setCanPullUp, and
 * answers false while that flag is off. A list with no laid-out children answers true to both. In
 * the staggered case, findMin or findMax reduces the per-span positions to one number.
 */
package com.lorrefen.chargingpile.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class PullableRecyclerView extends RecyclerView implements Pullable {

    private boolean pd = true;

    public PullableRecyclerView(Context context) {
        super(context);
    }

    public PullableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNo(boolean pd) {
        this.pd = pd;
    }

    /**
     * Gate for canPullDown: it starts true, and while it is false canPullDown returns false
     * whatever the scroll position.
     */
    private boolean mCanPullDown = true;

    public void setCanPullDown(boolean can) {
        mCanPullDown = can;
    }

    /**
     * Gate for canPullUp, with the same rule as mCanPullDown.
     */
    private boolean mCanPullUp = true;

    public void setCanPullUp(boolean can) {
        mCanPullUp = can;
    }

    /**
     * 判断是否滚到顶部
     */
    @Override
    public boolean canPullDown() {
        if (mCanPullDown) {
            // getChildCount counts attached child views, not adapter items, so 0 means nothing is
            // laid out at all.
            if (getChildCount() == 0) {
                // 没有item的时候也可以下拉刷新
                return true;
            } else if (getChildAt(0).getTop() >= 0) {
                // 滚到顶部
                if (getLayoutManager() instanceof LinearLayoutManager) {
                    // A first child whose top is at or below 0 is not enough on its own, because a
                    // later item can sit flush with the top after scrolling. The adapter position
                    // of the first visible item must also be 0.
                    int firstPosition = ((LinearLayoutManager) getLayoutManager())
                            .findFirstVisibleItemPosition();
                    return firstPosition == 0;
                } else if (getLayoutManager() instanceof GridLayoutManager) {
                    int firstPosition = ((GridLayoutManager) getLayoutManager())
                            .findFirstVisibleItemPosition();
                    return firstPosition == 0;
                } else if (getLayoutManager() instanceof StaggeredGridLayoutManager) {
                    int[] firstPositions = ((StaggeredGridLayoutManager) getLayoutManager()).findFirstVisibleItemPositions(null);
                    // The smallest first position over all spans decides; if any column still
                    // starts at item 0 the list is at the top. Empty spans report -1 and are
                    // skipped.
                    int firstPosition = findMin(firstPositions);
                    return firstPosition == 0;
                }
            }
        }
        // Reached when the flag is off, when the first child is scrolled partly above the top, or
        // when the layout manager is none of the checked types.
        return false;
    }

    /**
     * 判断是否滚到底部
     */
    private int lastPosition;

    /**
     * Needs two conditions to be true. The last visible adapter position must equal itemCount - 1,
     * and scroll extent plus offset must have reached the range, so the last item must be fully
     * scrolled into view and not just partly visible.
     */
    @Override
    public boolean canPullUp() {
        if (mCanPullUp) {
            if (getChildCount() == 0) {
                // 没有item的时候也可以上拉加载
                return true;
            }
            LayoutManager lm = getLayoutManager();
            if (lm instanceof GridLayoutManager) {
                lastPosition = ((GridLayoutManager) lm).findLastVisibleItemPosition();
            } else if (lm instanceof LinearLayoutManager) {
                lastPosition = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
            } else if (lm instanceof StaggeredGridLayoutManager) {
                // The array is sized to the span count so findLastVisibleItemPositions fills one
                // entry per span.
                int[] lastPositions = new int[((StaggeredGridLayoutManager) lm).getSpanCount()];
                ((StaggeredGridLayoutManager) lm).findLastVisibleItemPositions(lastPositions);
                // The largest last position over all spans is the item furthest down; for example,
                // spans reporting [8, 9] give 9.
                lastPosition = findMax(lastPositions);
            }
            // Example with 10 items and lastPosition 9: with range 2400, extent 800 and offset
            // 1600, 800 + 1600 >= 2400, so the result is true. With offset 1550 the last item
            // shows but is cut off, so the result is false.
            if (lastPosition == (getLayoutManager().getItemCount() - 1) && computeVerticalScrollExtent() + computeVerticalScrollOffset()
                    >= computeVerticalScrollRange()) {
                // 滚到底部
                return true;
            }
        }
        return false;
    }

    /**
     * Starts from the first entry and keeps the largest. A -1 entry from an empty span only wins
     * when every entry is -1. Like findMin, it needs a non-empty array.
     */
    private int findMax(int[] lastPositions) {
        int max = lastPositions[0];
        for (int value : lastPositions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    /**
     * Assumes a non-empty array; an empty one throws at index 0. NO_POSITION (-1) entries are
     * skipped unless every entry is -1.
     */
    private int findMin(int[] firstPositions) {
        // The first entry may itself be -1. The min == NO_POSITION test lets the first real
        // position replace it, so [-1, 4, 2] gives 2.
        int min = firstPositions[0];
        for (int value : firstPositions) {
            if (value != NO_POSITION && (value < min || min == NO_POSITION)) {
                min = value;
            }
        }
        return min;
    }
}
