/*
 * Builds a horizontal row of a left button, a title that fills the remaining width, and a right
 * button. The constructor fixes that order through the order of the addView calls. Both buttons
 * start hidden and appear once their setter supplies an icon, text and click listener.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A top bar: a left button, the title and a right button. */
public class XxTopbar extends LinearLayout {
    private final TextView left;
    private final TextView title;
    private final TextView right;

    public XxTopbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 40 dp converted to pixels: a density of 2 gives 80-pixel square buttons.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        // button() adds its view to the row itself, so this left, then title, then right sequence
        // is what sets the left-to-right order.
        left = button(context, size);
        title = new TextView(context);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        right = button(context, size);
    }

    /** A button: its word over its icon, hidden until set. */
    private TextView button(Context context, int size) {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(10);
        // A GONE button takes no space, so the weighted title widens over an unset button's slot.
        button.setVisibility(GONE);
        addView(button, new LayoutParams(size, size));
        return button;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /**
     * icon is a drawable resource and text is a string resource id. The icon becomes the button's
     * background, so it is stretched to the 40 dp square with the word drawn over it.
     */
    public void setLeftButton(int icon, int text, View.OnClickListener listener) {
        left.setBackgroundResource(icon);
        left.setText(text);
        left.setOnClickListener(listener);
        left.setVisibility(VISIBLE);
    }

    public void setRightButton(int icon, int text, View.OnClickListener listener) {
        right.setBackgroundResource(icon);
        right.setText(text);
        right.setOnClickListener(listener);
        right.setVisibility(VISIBLE);
    }
}
