package com.alnoVo.Widget.ExListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The floating pages' list: a ListView that may be pulled down to refresh and up to load more. */
public class ExListView extends ListView {
    private boolean pullRefreshEnabled = true;
    private boolean pullLoadEnabled = true;

    public ExListView(Context context) {
        super(context);
    }

    public ExListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
    }
}
