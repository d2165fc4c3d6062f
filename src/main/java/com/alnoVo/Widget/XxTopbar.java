package com.alnoVo.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A top bar: a left button, the title and a right button. */
public class XxTopbar extends LinearLayout {
    private final ImageView left;
    private final TextView title;
    private final ImageView right;

    public XxTopbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        left = new ImageView(context);
        left.setVisibility(GONE);
        addView(left, new LayoutParams(size, size));
        title = new TextView(context);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        right = new ImageView(context);
        right.setVisibility(GONE);
        addView(right, new LayoutParams(size, size));
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setLeftButton(int icon, View.OnClickListener listener) {
        left.setImageResource(icon);
        left.setOnClickListener(listener);
        left.setVisibility(VISIBLE);
    }

    public void setRightButton(int icon, View.OnClickListener listener) {
        right.setImageResource(icon);
        right.setOnClickListener(listener);
        right.setVisibility(VISIBLE);
    }
}
