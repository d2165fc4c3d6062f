/*
 * Shows the user's notifications as three tabs (comments, likes and notices) in a ViewPager with a
 * TitleIndicator. tabs and pages are parallel lists: index i of tabs holds the TabInfo whose id is
 * also the UnreadFlags key for the page at index i. On open, the first tab with unread items is
 * selected. Selecting a tab clears its unread dot and flag and calls the page's onShow. While
 * registered, event 1010 makes every page reload if the account is logged in.
 */
package com.alnoVo.DanMuKu.View.profile;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.EventListener;
import com.alnoVo.DanMuKu.Main.EventManager;
import com.alnoVo.DanMuKu.Tool.UnreadFlags;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.View.Notification.CommentPresenter;
import com.alnoVo.DanMuKu.View.Notification.LikePresenter;
import com.alnoVo.DanMuKu.View.Notification.NotificationPage;
import com.alnoVo.DanMuKu.View.Notification.NotificationView;
import com.alnoVo.DanMuKu.adapter.TabPagerAdapter;
import com.alnoVo.Utils.AccountStore;
import com.alnoVo.Utils.ActionLogger;
import com.alnoVo.Widget.TitleIndicator;
import com.alnoVo.Widget.ViewPagerCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserNotificationView extends BaseMiddleView implements ViewPager.OnPageChangeListener, EventListener {

    TitleIndicator indicator;
    /**
     * Order here must match pages, because markTabRead and onPageSelected look both up by the same
     * index.
     */
    ArrayList tabs = new ArrayList();
    List pages = new ArrayList();
    TabPagerAdapter pagerAdapter = null;
    int currentTab;
    ViewPagerCompat viewPager;

    public UserNotificationView(Context context, Object arg) {
        super(context, arg);

        setActionBarTitle(this.getStringRes(R.string.float_user_notification_title));
        showBackButton();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.float_view_user_notification, this, false);
        bindViews(view);
        addContentView(view);
    }

    private void bindViews(View layout) {
        // Tabs must exist before indicator.init reads them. Their order must match the pages
        // added below.
        addTabs(tabs);

        pages.add(new CommentPresenter(this));
        pages.add(new LikePresenter(this));
        pages.add(new NotificationView(this));

        pagerAdapter = new TabPagerAdapter(pages);

        viewPager = (ViewPagerCompat) layout.findViewById(R.id.pager);
        viewPager.scrollEnabled = false;
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);

        indicator = (TitleIndicator) layout.findViewById(R.id.pager_indicator);
        indicator.init(0, tabs, viewPager);

        // open the first tab that has something new: comments (4), likes (1), notices (26)
        int curTab = 0;
        // Example: with no unread comments but unread likes, curTab is 1; with all three unread it
        // stays 0.
        if (!UnreadFlags.hasUnread(4)) {
            if (UnreadFlags.hasUnread(1)) {
                curTab = 1;
            } else if (UnreadFlags.hasUnread(26)) {
                curTab = 2;
            }
        }
        // Only tab 0 is shown directly here; for tab 1 or 2, showing the page is left to
        // onPageSelected, which runs when the current item changes.
        viewPager.setCurrentItem(curTab);
        if (curTab == 0) {
            ((NotificationPage) pages.get(curTab)).onShow();
        }
        // Clears the dot and unread flag of the tab opened first.
        markTabRead(curTab);
    }

    protected int addTabs(List tabs) {
        boolean hasComment = UnreadFlags.hasUnread(4);
        boolean hasLike = UnreadFlags.hasUnread(1);
        boolean hasNotice = UnreadFlags.hasUnread(26);

        tabs.add(new TitleIndicator.TabInfo(
                4,
                getStringRes(R.string.float_user_notification_comment_title),
                hasComment,
                null));
        tabs.add(new TitleIndicator.TabInfo(
                1,
                getStringRes(R.string.float_user_notification_like_title),
                hasLike,
                null));
        tabs.add(new TitleIndicator.TabInfo(
                26,
                getStringRes(R.string.float_user_notification_notice_title),
                hasNotice,
                null));
        return 0;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // The indicator gets the pager's absolute scroll position: for a 1080 px wide pager with
        // no margin, position 1 with a 200 px offset gives 1 * 1080 + 200 = 1280.
        indicator.onScrolled(position * (viewPager.getWidth() + viewPager.getPageMargin()) + positionOffsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        indicator.onSwitched(position);
        currentTab = position;
        markTabRead(currentTab);
        NotificationPage page = (NotificationPage) pages.get(currentTab);
        page.onShow();

        if (currentTab == 0) {
            ActionLogger.logCommentTab(context);
        } else if (currentTab == 1) {
            ActionLogger.logLikeTab(context);
        } else if (currentTab == 2) {
            ActionLogger.logNoticeTab(context);
        }
    }

    @Override
    protected void onClickBlank() {
        super.onClickBlank();
        DanMuKuManager.backTo(1000);
    }

    /**
     * Does nothing when the tab has no dot, so calling it again for a tab already read is
     * harmless. Otherwise it clears the TabInfo flag, the indicator dot and the UnreadFlags entry
     * keyed by the tab id.
     */
    private void markTabRead(int tabIndex) {
        if (((TitleIndicator.TabInfo) tabs.get(tabIndex)).hasNew) {
            ((TitleIndicator.TabInfo) tabs.get(tabIndex)).hasNew = false;
            indicator.setTabDot(tabIndex, false);
            UnreadFlags.clearUnread(((TitleIndicator.TabInfo) tabs.get(tabIndex)).getId());
        }
    }

    @Override
    public void enqueueNoticeToastRes(int id) {
        super.enqueueNoticeToastRes(id);
    }

    @Override
    public void enqueueErrorToastRes(int id) {
        super.enqueueErrorToastRes(id);
    }

    @Override
    public void onShow() {
        super.onShow();
        // Registration happens on every show but removal only in onDetach, so the reload event is
        // still received while the view is hidden.
        EventManager.getInstance().register(1010, this);
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onDetach() {
        EventManager.getInstance().unregister(1010, this);
        super.onDetach();
    }

    @Override
    public void onEvent(int eventCode, Object... args) {
        switch (eventCode) {
            // Reloads every page, not only the visible one, and only when an account is logged in.
            case 1010: {
                if (AccountStore.isLoggedIn(context)) {
                    Iterator iterator = pages.iterator();
                    while (iterator.hasNext()) {
                        NotificationPage page = (NotificationPage) iterator.next();
                        page.onReload();
                    }
                }
                break;
            }
        }
    }
}
