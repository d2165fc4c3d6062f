/*
 * Supplies a ViewPager with one view per page in the list, taken from each NotificationPage's
 * createView; the view itself serves as the page key.
 */
package com.alnoVo.DanMuKu.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.alnoVo.DanMuKu.View.Notification.NotificationPage;

import java.util.List;

/** The pages of a floating tab view, one NotificationPage per tab; each page's view is made once. */
public class TabPagerAdapter extends PagerAdapter {
    private final List pages;

    public TabPagerAdapter(List pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = ((NotificationPage) pages.get(position)).createView(container);
        // A view still attached to another parent can't be added again, so it is detached first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view as the key, so an identity check matches it.
        return view == object;
    }
}
