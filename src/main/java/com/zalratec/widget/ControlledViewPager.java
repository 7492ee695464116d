/*
 * ViewPager whose touch paging is turned on and off by one flag. When the flag is off, both touch
 * hooks return false before ViewPager sees the event.
 */
package com.zalratec.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe paging can be switched off, e.g. while the bookshelf is in edit mode.
 * Pages can still be changed from code with setCurrentItem.
 */
public class ControlledViewPager extends ViewPager {

    /**
     * True by default, so the pager swipes normally until told otherwise.
     */
    public boolean scrollble = true;

    public ControlledViewPager(Context context) {
        super(context);
    }

    public ControlledViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollble(boolean scrollble) {
        this.scrollble = scrollble;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!scrollble) {
            // Returning false leaves the touches to the child pages.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollble) {
            // Returning false keeps the pager from consuming drags.
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
