/*
 * Makes swiping switchable: while scrollEnabled is false, both touch hooks return false without
 * calling super, so the pager neither takes touches from its pages nor moves itself, while
 * setCurrentItem still changes pages.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A ViewPager whose swiping can be turned off (scrollEnabled), leaving page changes to the code. */
public class ViewPagerCompat extends ViewPager {
    public boolean scrollEnabled = true;

    public ViewPagerCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return scrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scrollEnabled && super.onTouchEvent(event);
    }
}
