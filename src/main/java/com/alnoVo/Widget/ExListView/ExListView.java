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

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private XListViewListener listViewListener;
    private boolean refreshing;
    private boolean loadingMore;
    private long refreshTime;

    public void setXListViewListener(XListViewListener listener) {
        listViewListener = listener;
    }

    // A pull past the top asks for a refresh, one past the bottom for more, once until stopped.
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (isTouchEvent && listViewListener != null) {
            if (deltaY < 0 && pullRefreshEnable && !refreshing) {
                refreshing = true;
                listViewListener.onRefresh();
            } else if (deltaY > 0 && pullLoadEnable && !loadingMore) {
                loadingMore = true;
                listViewListener.onLoadMore();
            }
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void stopRefresh() {
        refreshing = false;
    }

    public void stopLoadMore() {
        loadingMore = false;
    }

    /** A finished first page: a new pull up may load more. */
    public void resetFooter() {
        loadingMore = false;
    }

    /** Notes when the list was last refreshed. */
    public void updateRefreshTime() {
        refreshTime = System.currentTimeMillis();
    }
}
