/*
 * Wraps ViewPager with a flag that gates both of its touch handlers. While scrolling is disabled
 * the pager neither intercepts nor consumes touches, so swipes cannot change pages and child views
 * still receive them.
 */
package com.dorratec.gimbal.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewPager extends ViewPager {
    private boolean scrollEnabled = false;//是否允许滑动。false：屏蔽滑动；true：正常滑动。

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    public boolean getScrollEnable() {
        return this.scrollEnabled;
    }

    /**
     * The new value applies from the next touch event; nothing is redrawn or reset.
     */
    public void setScrollEnable(boolean scrollEnable) {
        this.scrollEnabled = scrollEnable;
    }
}
