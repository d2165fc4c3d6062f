/*
 * Base of every floating window: subclasses set the flags and build windowParams, and the manager
 * drives the lifecycle hooks. Touch handling does two jobs. When draggable, a press, a move past a
 * 10-pixel slop and a release either move the window through DanMuKuManager.updateLayoutParams or
 * count as a click. With blank-tap type 5, a press that misses every visible child and is then
 * released, or a touch outside, calls onClickBlank, which goes back when cancelOnBlankClick is
 * set.
 */
package com.alnoVo.DanMuKu.Main;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A window of the floating layer. DanMuKuManager adds it to the WindowManager with the params
 * built by initWindowParams, and calls the hooks below as the page is shown, covered and removed.
 */
public abstract class FloatBaseView extends FrameLayout {
    protected Context context;
    public WindowManager.LayoutParams windowParams;

    /** The window follows the finger when dragged. */
    public boolean draggable = false;
    /** The window takes key input (BACK, text fields); otherwise it gets FLAG_NOT_FOCUSABLE. */
    public boolean focusable = true;
    /** A tap on the blank area closes the window. */
    public boolean cancelOnBlankClick = false;
    /** The window covers the whole screen. */
    public boolean fullScreen = false;
    /** The window resizes for the soft keyboard (SOFT_INPUT_ADJUST_RESIZE). */
    public boolean windowFlag = false;

    /**
     * Only the value 5 turns on blank-tap handling in onTouchEvent; any other value leaves touches
     * to FrameLayout.
     */
    private int clickBlankType;
    /**
     * Raw screen coordinates of the press and the window's x and y at that moment; every move is
     * measured from these, so the window never drifts.
     */
    private float downRawX;
    private float downRawY;
    private int downX;
    private int downY;
    /**
     * Set once a move passes the slop and kept until the next press, so a drag never ends in a
     * click.
     */
    private boolean dragged;
    /**
     * Whether the current press began on blank space; only then does the release count as a blank
     * tap.
     */
    private boolean blankDown;

    public FloatBaseView(Context context) {
        this(context, null);
    }

    public FloatBaseView(Context context, Object data) {
        super(context);
        this.context = context;
    }

    /** Builds windowParams; runs just before the window is added. */
    public void initWindowParams() {
        windowParams = new WindowManager.LayoutParams();
    }

    /** The window became visible: added, or uncovered. */
    public void onShow() {
    }

    /** The window is removed from the screen. */
    public void onHide() {
    }

    /** Another page covers this one. */
    public void onPause() {
    }

    /** The page on top of this one was closed. */
    public void onResumeBase() {
    }

    /** The window was added for the first time. */
    public void onAttach() {
    }

    /** The window was closed for good. */
    public void onDetach() {
    }

    /** The screen size changed. */
    public void updateLayout() {
    }

    /** Type 5: a tap that no child takes, or one outside the window, counts as a blank tap. */
    public void setClickBlankType(int type) {
        clickBlankType = type;
    }

    /**
     * Subclasses may override this; by default a blank tap closes the top page only when
     * cancelOnBlankClick is set.
     */
    protected void onClickBlank() {
        if (cancelOnBlankClick) {
            DanMuKuManager.goBack();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (draggable && windowParams != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    downX = windowParams.x;
                    downY = windowParams.y;
                    dragged = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) (event.getRawX() - downRawX);
                    int dy = (int) (event.getRawY() - downRawY);
                    // Example: a 6-pixel move does nothing, while a 12-pixel one sets dragged and
                    // places the window at downX + 12; after that even small moves follow the
                    // finger.
                    if (dragged || Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                        dragged = true;
                        windowParams.x = downX + dx;
                        windowParams.y = downY + dy;
                        DanMuKuManager.updateLayoutParams(this, windowParams);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragged) {
                        performClick();
                    }
                    return true;
            }
        }
        // A draggable window already handled press, move and release above, so only its other
        // actions, such as ACTION_OUTSIDE, reach this check.
        if (clickBlankType == 5) {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                onClickBlank();
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                blankDown = !onChild(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_UP && blankDown) {
                blankDown = false;
                onClickBlank();
            }
            // Every action is consumed here, including a press on a child, so the release that
            // follows is still delivered to this view.
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean onChild(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // getX and getY are relative to this view, the same space as the children's bounds;
            // right and bottom edges are excluded, and INVISIBLE or GONE children never count.
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return true;
            }
        }
        return false;
    }
}
