/*
 * Makes the page ImageViews, loaded from URLs through ImageLoader, and one dot view per page.
 * setCount must run before the createDot calls, since it sizes the array that createDot fills and
 * select repaints. select gives the selected drawable to one dot and the plain one to all the
 * others.
 */
package com.alnoVo.Widget.slide;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xmodgamesmax.R;
import com.xxlib.utils.ImageLoader;

/** Builds the screenshot slides and their row of dots, and marks the current dot. */
public class CircleIndicatorHelper {
    private final Context context;
    /**
     * An empty array, so select does nothing before setCount has been called.
     */
    private ImageView[] dots = new ImageView[0];

    public CircleIndicatorHelper(Context context) {
        this.context = context;
    }

    public void setCount(int count) {
        // Drops any earlier dots. Later createDot calls need an index below count, or the array
        // store throws.
        dots = new ImageView[count];
    }

    public View createImageView(String url) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(url, view, R.drawable.icon_logo);
        return view;
    }

    public ImageView createDot(int index) {
        ImageView dot = new ImageView(context);
        // Only dot 0 starts as selected, matching a pager that opens on its first page.
        dot.setBackgroundResource(index == 0 ? R.drawable.dot_selected : R.drawable.dot_none);
        dots[index] = dot;
        return dot;
    }

    /** The dot in a frame of width x height dp with a small gap around it. */
    public View wrapDot(ImageView dot, int width, int height) {
        float density = context.getResources().getDisplayMetrics().density;
        // Worked example: 8 × 8 dp at density 2 gives 16 × 16 pixels with 6-pixel side margins.
        // The params are LinearLayout ones, so the dot must be added to a LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (width * density), (int) (height * density));
        params.leftMargin = params.rightMargin = (int) (3 * density);
        dot.setLayoutParams(params);
        return dot;
    }

    public void select(int index) {
        for (int i = 0; i < dots.length; i++) {
            // Skips slots that createDot has not filled; an index outside the array leaves every
            // dot unselected.
            if (dots[i] != null) {
                dots[i].setBackgroundResource(i == index ? R.drawable.dot_selected : R.drawable.dot_none);
            }
        }
    }
}
