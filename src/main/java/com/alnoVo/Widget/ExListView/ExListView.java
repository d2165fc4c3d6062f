package com.alnoVo.Widget.ExListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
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

    private XListViewListener listener;
    private boolean refreshing;
    private boolean loadingMore;

    /** Pulling past the top refreshes; reaching the last row loads more (once each until stopped). */
    public void setXListViewListener(XListViewListener l) {
        listener = l;
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (pullLoadEnable && !loadingMore && total > 0 && first + visible >= total && listener != null) {
                    loadingMore = true;
                    listener.onLoadMore();
                }
            }
        });
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (scrollY < 0 && pullRefreshEnable && !refreshing && listener != null) {
            refreshing = true;
            listener.onRefresh();
        }
    }

    public void stopRefresh() {
        refreshing = false;
    }

    public void stopLoadMore() {
        loadingMore = false;
    }
}
