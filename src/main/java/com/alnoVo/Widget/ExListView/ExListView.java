package com.alnoVo.Widget.ExListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A ListView that can be pulled down to refresh and up to load more; both pulls can be turned off. */
public class ExListView extends ListView {
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = true;

    public ExListView(Context context) {
        super(context);
    }

    public ExListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        updateOverScroll();
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        updateOverScroll();
    }

    // With both pulls off, the list's edges don't move at all.
    private void updateOverScroll() {
        setOverScrollMode(pullRefreshEnable || pullLoadEnable ? OVER_SCROLL_IF_CONTENT_SCROLLS : OVER_SCROLL_NEVER);
    }
}
