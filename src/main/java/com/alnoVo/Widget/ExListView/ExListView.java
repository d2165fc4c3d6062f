/*
 * Extends ListView with two pull actions that share one listener and a set of flags. A scroll
 * listener, installed by the constructor, calls onLoadMore when the last row comes into view. The
 * over-scroll hook calls onRefresh when a touch drags past the top. Each request sets a busy flag
 * (loadingMore or refreshing) so it fires only once, and the caller must clear that flag with
 * stopLoadMore, stopRefresh or resetFooter before another request can fire. The two enable flags
 * gate both triggers and also set the over-scroll mode.
 */
package com.alnoVo.Widget.ExListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/** A ListView that can be pulled down to refresh and up to load more; both pulls can be turned off. */
public class ExListView extends ListView {
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = true;

    public ExListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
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
        // Runs after either enable flag changes, so the mode always follows the pair. With at
        // least one pull on, the edges move only when the content is longer than the list.
        setOverScrollMode(pullRefreshEnable || pullLoadEnable ? OVER_SCROLL_IF_CONTENT_SCROLLS : OVER_SCROLL_NEVER);
    }

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Null until setXListViewListener is called. Both triggers check it, so with no listener
     * nothing fires and no busy flag is set.
     */
    private XListViewListener listener;
    private boolean refreshing;
    private boolean loadingMore;

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    // Reaching the last row asks for more (once, until stopLoadMore).
    private void init() {
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires once the last visible row reaches the item count: first row 10 with 8 rows
                // visible against 18 items gives 18 >= 18. The totalItemCount and getChildCount
                // checks keep an empty or not-yet-laid-out list from asking.
                if (pullLoadEnable && !loadingMore && listener != null && totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount && getChildCount() > 0) {
                    // The flag is set before the callback, so a scroll event raised while
                    // onLoadMore runs cannot ask a second time.
                    loadingMore = true;
                    listener.onLoadMore();
                }
            }
        });
    }

    // Pulling past the top asks for a refresh (once, until stopRefresh).
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // A negative deltaY from a touch means a drag down past the top; isTouchEvent leaves fling
        // over-scroll out. Super is called either way, so the normal over-scroll still happens.
        if (isTouchEvent && deltaY < 0 && pullRefreshEnable && !refreshing && listener != null) {
            refreshing = true;
            listener.onRefresh();
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void stopRefresh() {
        refreshing = false;
    }

    public void stopLoadMore() {
        loadingMore = false;
    }

    /** A fresh first page: a pull either way may ask again. */
    public void resetFooter() {
        refreshing = false;
        loadingMore = false;
    }

    /** The height of the pull-down header: none, the list itself is pulled. */
    public int getPullRefreshHeaderHeight() {
        return 0;
    }

    /** Whether a pull-down refresh runs (until stopRefresh). */
    public boolean getPullRefresh() {
        return refreshing;
    }

    private long refreshTime;

    /** Notes when the list was last refreshed. */
    public void updateRefreshTime() {
        refreshTime = System.currentTimeMillis();
    }
}
