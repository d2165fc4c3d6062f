/*
 * The layout itself is the dimmed backdrop and carries the backdrop's click listener. The buttons
 * sit in a bottom column, so a tap on a button goes to the listener given to setItems, while a tap
 * elsewhere hides the sheet and then calls the blank listener. The sheet starts gone; show and
 * hide switch visibility and isShowing together.
 */
package com.alnoVo.DanMuKu.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xmodgamesmax.R;

/** An action sheet over the page: a column of buttons at the bottom, each tagged with its label; a tap beside them closes it. */
public class ChooseButtonLayout extends FrameLayout {
    public interface OnBlankClickListener {
        void onBlankClick();
    }

    /**
     * Changed only by show and hide, including the hide that a backdrop tap triggers.
     */
    public boolean isShowing = false;
    private final LinearLayout buttons;
    private OnBlankClickListener blankListener;

    public ChooseButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.color.choose_button_dim);
        buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.VERTICAL);
        // Bottom gravity with wrap_content height pins the column to the lower edge and leaves the
        // rest as backdrop.
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides before calling the listener, so isShowing is already false when the
                // listener runs.
                hide();
                if (blankListener != null) {
                    blankListener.onBlankClick();
                }
            }
        });
        setVisibility(GONE);
    }

    public void setItems(int[] colorRes, String[] labels, OnClickListener listener) {
        // Old buttons are removed, so each call replaces the whole sheet.
        buttons.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        // colorRes is read at the same index as labels, so it must be at least as long.
        for (int i = 0; i < labels.length; i++) {
            TextView button = new TextView(getContext());
            button.setText(labels[i]);
            // The label doubles as the tag, so the shared listener can tell buttons apart with
            // getTag and hideItem can find them. With duplicate labels, hideItem reaches only the
            // first.
            button.setTag(labels[i]);
            button.setTextColor(getResources().getColor(colorRes[i]));
            button.setGravity(Gravity.CENTER);
            button.setBackgroundResource(R.color.choose_button_bg);
            button.setOnClickListener(listener);
            // Each button is 44 dp tall with a 1 dp gap above it. At density 3 that gives 132 px
            // buttons 3 px apart, with the dim showing through the gaps.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (44 * density));
            lp.topMargin = (int) density;
            buttons.addView(button, lp);
        }
    }

    /** Leaves the button of this label out of the sheet. */
    public void hideItem(String label) {
        // A label that isn't on the sheet is ignored.
        View button = buttons.findViewWithTag(label);
        if (button != null) {
            button.setVisibility(GONE);
        }
    }

    public void setOnClickBlank(OnBlankClickListener listener) {
        blankListener = listener;
    }

    public void show() {
        isShowing = true;
        setVisibility(VISIBLE);
    }

    public void hide() {
        isShowing = false;
        setVisibility(GONE);
    }
}
