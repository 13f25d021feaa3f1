package com.lorrefen.chargingpile.widget;

/**
 * Content view of a PullToRefreshLayout: tells whether it sits at its top (pull down) or bottom (pull up).
 */
public interface Pullable {
    /**
     * Asked on each move past the touch slop until a direction answers true.
     */
    boolean canPullDown();

    boolean canPullUp();
}
