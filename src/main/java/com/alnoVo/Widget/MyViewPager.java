/*
 * A ViewPager that only adds the public autoScroll flag; this class never reads it, so the code
 * that moves the pager must check it.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The screenshot pager; autoScroll off stops the detail screen's slideshow from moving it. */
public class MyViewPager extends ViewPager {
    public boolean autoScroll = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
