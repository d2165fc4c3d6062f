package com.alnoVo.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xmodgamesmax.R;

import java.util.List;

/** The tab row over a pager: one title per tab, the current one highlighted and underlined. */
public class TitleIndicator extends LinearLayout {
    public static class TabInfo {
        private final String name;
        public boolean hasNew;
        private final Class fragmentClass;

        public TabInfo(int id, String name, boolean hasNew, Class fragmentClass) {
            this.name = name;
            this.hasNew = hasNew;
            this.fragmentClass = fragmentClass;
        }

        public TabInfo(int id, String name, Class fragmentClass) {
            this(id, name, false, fragmentClass);
        }

        public String getName() {
            return name;
        }

        public Class getFragmentClass() {
            return fragmentClass;
        }
    }

    private final Paint linePaint = new Paint();
    private int scrollPx;
    private int pageWidth = 1;
    private ViewPager pager;

    public TitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        linePaint.setColor(getResources().getColor(R.color.detail_blue));
    }

    public void init(int current, List tabs, ViewPager viewPager) {
        pager = viewPager;
        removeAllViews();
        for (int i = 0; i < tabs.size(); i++) {
            final int index = i;
            TextView title = new TextView(getContext());
            title.setText(((TabInfo) tabs.get(i)).getName());
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 16, 0, 16);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index, true);
                }
            });
            addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        onSwitched(current);
    }

    public void selectTab(int index, boolean smooth) {
        if (pager != null && index >= 0 && index < getChildCount()) {
            pager.setCurrentItem(index, smooth);
        }
    }

    /** The pager's scroll in pixels, moving the underline with it. */
    public void onScrolled(int px) {
        scrollPx = px;
        if (pager != null && pager.getWidth() > 0) {
            pageWidth = pager.getWidth() + pager.getPageMargin();
        }
        invalidate();
    }

    public void onSwitched(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(getResources().getColor(i == index ? R.color.detail_blue : R.color.gray_text));
        }
        if (pager != null && pager.getWidth() > 0) {
            pageWidth = pager.getWidth() + pager.getPageMargin();
        }
        scrollPx = index * pageWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getChildCount() == 0) {
            return;
        }
        float tabWidth = (float) getWidth() / getChildCount();
        float left = tabWidth * scrollPx / pageWidth;
        canvas.drawRect(left, getHeight() - 6, left + tabWidth, getHeight(), linePaint);
    }
}
