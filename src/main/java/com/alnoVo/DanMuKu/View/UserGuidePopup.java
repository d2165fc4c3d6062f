/*
 * Shows a chain of tip bubbles, each pointing with an arrow at an anchor view, through one
 * PopupWindow held by a lazily created singleton. show rebuilds the popup, loads the steps into
 * guideQueue and shows the first one. The dismiss listener then polls the queue and shows the next
 * step, passing itself on, until the queue is empty. Touching outside or tapping the bubble
 * dismisses it and so moves the chain forward. cancelAll detaches that listener before dismissing,
 * so nothing further is shown, and returns the steps that were still waiting.
 */
package com.alnoVo.DanMuKu.View;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Tool.ScreenMetrics;
import com.alnoVo.View.xxApplication;
import com.xxlib.utils.log.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 指导用户使用界面的浮窗
 */
public class UserGuidePopup
{

    private RelativeLayout contentView;

    private PopupWindow popupWindow;

    // 箭头的view
    private ImageView arrowUp;

    private ImageView arrowDown;

    private TextView contentText;

    // 箭头的宽度
    private int arrowWidth;

    private int mainViewHeight;

    /**
     * Holds the GuideStep objects not yet shown; hasPending reports whether it is non-empty.
     */
    private Queue guideQueue = new LinkedList();

    private int contentHeight;

    /**
     * The single shared instance, created on the first getInstance call; its queue and popup
     * persist across show calls.
     */
    private static UserGuidePopup instance = null;

    public static UserGuidePopup getInstance()
    {
        if (instance == null)
        {
            instance = new UserGuidePopup();
        }

        return instance;
    }

    private UserGuidePopup()
    {

    }

    /**
     * 初始化浮窗
     * 
     * @param context
     */
    private void setupPopup(Context context)
    {
        // Each call builds a new PopupWindow, replacing the previous one; focusable plus
        // outside-touchable lets outside taps reach the interceptor as ACTION_OUTSIDE.
        popupWindow = new PopupWindow(context);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setTouchInterceptor(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {

                boolean handled = false;
                // An outside touch dismisses the bubble, which fires the dismiss listener and so
                // moves on to the next step.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    popupWindow.dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        View layout = View.inflate(context, R.layout.view_user_guide, null);
        arrowUp = (ImageView) layout.findViewById(R.id.iv_arrow_up);
        arrowDown = (ImageView) layout.findViewById(R.id.iv_arrow_down);
        contentText = (TextView) layout.findViewById(R.id.tv_content);

        contentView = (RelativeLayout) layout.findViewById(R.id.view_content);

        popupWindow.setContentView(layout);

        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (popupWindow.isShowing())
                {
                    popupWindow.dismiss();
                }

            }
        });

        // measure(0, 0) passes UNSPECIFIED specs, giving natural sizes; contentHeight is kept as
        // the minimum content height that showGuide enforces.
        arrowUp.measure(0, 0);
        arrowWidth = arrowUp.getMeasuredWidth();
        contentView.measure(0, 0);
        contentHeight = contentView.getMeasuredHeight();
        // Content height plus one arrow height, since updateArrow shows only one of the two arrows
        // at a time.
        mainViewHeight = contentView.getMeasuredHeight() + arrowUp.getMeasuredHeight();

        popupWindow.setHeight(mainViewHeight);

        Logger.log("guide", "mArrowWidth " + arrowWidth);
        Logger.log("guide", "mMainViewHeight " + mainViewHeight);
    }

    /**
     * 更新箭头的方向
     * 
     * @param isArrowUp
     * @param arrowCenterX
     */
    private void updateArrow(boolean isArrowUp, int arrowCenterX)
    {
        RelativeLayout.LayoutParams lp;
        if (isArrowUp)
        {
            arrowUp.setVisibility(View.VISIBLE);
            arrowDown.setVisibility(View.GONE);
            lp = (RelativeLayout.LayoutParams) arrowUp.getLayoutParams();
        }
        else
        {
            arrowUp.setVisibility(View.GONE);
            arrowDown.setVisibility(View.VISIBLE);
            lp = (RelativeLayout.LayoutParams) arrowDown.getLayoutParams();
        }
        // Puts the arrow's centre at arrowCenterX plus 5dp. For example, with arrowCenterX 200,
        // arrowWidth 20 and density 2 the margin is 200 - 10 + 10 = 200.
        lp.leftMargin = arrowCenterX - (arrowWidth / 2) + (int) (5 * xxApplication.density);
    }

    /**
     * 展示一个提示框
     * 
     * @param anchorView 在哪个控件上方进行提示
     * @param text 提示的内容
     * @param isAbove 是否在此控件的上方
     */
    private void showGuide(View anchorView, String text, boolean isAbove, PopupWindow.OnDismissListener onDismissListener)
    {
        // A null anchor shows nothing and leaves the listener unchanged, so a chain stops at such
        // a step with later steps left in guideQueue.
        if (anchorView != null)
        {
            // 设置窗口消失的时候的监听器
            popupWindow.setOnDismissListener(onDismissListener);

            contentText.setText(text);

            int[] location = new int[2];

            anchorView.getLocationInWindow(location);

            Rect anchorRect =
                    new Rect(location[0], location[1], location[0] + anchorView.getWidth(), location[1] + anchorView.getHeight());

            Logger.log("guide", "top " + anchorRect.top);
            Logger.log("guide", "right " + anchorRect.right);
            Logger.log("guide", "bottom " + anchorRect.bottom);
            Logger.log("guide", "left " + anchorRect.left);

            // 更新箭头的位置,并且设置箭头的展示，true表示展示向上的,false表示展示向下的箭头
            updateArrow(!isAbove, anchorRect.centerX());

            ViewGroup.LayoutParams p = contentView.getLayoutParams();
            p.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // AT_MOST specs bound the measured content to the ScreenMetrics width and height.
            int w = View.MeasureSpec.makeMeasureSpec(ScreenMetrics.width, View.MeasureSpec.AT_MOST);
            int h = View.MeasureSpec.makeMeasureSpec(ScreenMetrics.height, View.MeasureSpec.AT_MOST);
            contentView.measure(w, h);

            int realWidth = contentView.getMeasuredWidth();
            // Offset of a ScreenMetrics.width-wide strip centred in the manager's screen width.
            // For example, with offset 40, strip 1000, content 300 and anchor centre 100, the
            // margin 100 - 150 = -50 is raised to 40. With anchor centre 950, 800 + 300 > 1040, so
            // the margin becomes 40 + 1000 - 300 = 740.
            int leftMargin = (DanMuKuManager.screenWidth - ScreenMetrics.width) / 2;
            // 设置内容的宽度
            RelativeLayout.LayoutParams contentViewLayoutParams =
                    (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            contentViewLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Content as wide as the strip gets equal side margins instead of being centred on the
            // anchor.
            if (realWidth >= ScreenMetrics.width)
            {
                contentViewLayoutParams.leftMargin = leftMargin;
                contentViewLayoutParams.rightMargin = leftMargin;
            }
            else
            {
                contentViewLayoutParams.leftMargin = anchorRect.centerX() - realWidth / 2;

                if (contentViewLayoutParams.leftMargin < leftMargin)
                {
                    contentViewLayoutParams.leftMargin = leftMargin;
                }
                else if (contentViewLayoutParams.leftMargin + realWidth > ScreenMetrics.width + leftMargin)
                {
                    contentViewLayoutParams.leftMargin = leftMargin + ScreenMetrics.width - realWidth;
                }
            }

            if (popupWindow.isShowing())
            {
                popupWindow.dismiss();
            }

            int realHeight = contentView.getMeasuredHeight();

            // contentHeight from setupPopup acts as a minimum: shorter text is padded up to it,
            // and taller text enlarges the popup.
            if (realHeight < contentHeight)
            {
                p.height = contentHeight;
                mainViewHeight = contentHeight + arrowUp.getMeasuredHeight();
            }
            else
            {
                mainViewHeight = contentView.getMeasuredHeight() + arrowUp.getMeasuredHeight();
            }

            popupWindow.setHeight(mainViewHeight);

            int popupY = 0;

            // Above the anchor, the popup's bottom edge meets the anchor's top; for example,
            // anchor top 500 and height 120 give y 380. Below the anchor, it starts 5dp above the
            // anchor's bottom so the up arrow overlaps it slightly.
            if (isAbove)
            {
                popupY = anchorRect.top - mainViewHeight;
            }
            else
            {
                popupY = anchorRect.bottom - (int) (5 * xxApplication.density);
            }

            // With NO_GRAVITY, x and y are offsets from the window's origin; anchorView supplies
            // the window to attach to.
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, leftMargin, popupY);
        }
    }

    /**
     * 展示
     * 
     * @param context
     * @param guideSteps
     */
    public void show(Context context, GuideStep... guideSteps)
    {

        if (guideSteps != null)
        {
            // cancelAll runs before setupPopup, so the old window is dismissed with its listener
            // removed and cannot advance the old chain.
            cancelAll();
            setupPopup(context);

            guideQueue.clear();

            for (GuideStep guideStep : guideSteps)
            {
                guideQueue.add(guideStep);
            }

            // The first step is removed here because it is shown directly below; the queue then
            // holds only the steps still to come.
            guideQueue.poll();

            showGuide(guideSteps[0].anchorView, guideSteps[0].text, guideSteps[0].isAbove, new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    // Each dismissal takes the next step. Passing this keeps one listener for the
                    // whole chain, and an empty queue ends it.
                    GuideStep guideStep = (GuideStep) guideQueue.poll();
                    if (guideStep != null)
                    {
                        showGuide(guideStep.anchorView, guideStep.text, guideStep.isAbove, this);
                    }
                }
            });
        }
    }

    public boolean hasPending()
    {
        return !guideQueue.isEmpty();
    }

    /**
     * Returns null rather than an empty list when nothing was pending; otherwise it returns the
     * unshown steps in queue order.
     */
    public List cancelAll()
    {
        List list = null;
        if (popupWindow != null)
        {
            popupWindow.setOnDismissListener(null);
            popupWindow.dismiss();
        }

        if (!guideQueue.isEmpty())
        {
            list = new ArrayList();
            list.addAll(guideQueue);
            guideQueue.clear();
        }

        return list;
    }

    /**
     * One tip: the anchor view, the text, and whether the bubble sits above the anchor.
     */
    public static class GuideStep
    {
        public View anchorView;

        public String text;

        public boolean isAbove;

        public String hint;

        public GuideStep(View anchorView, String text, boolean isAbove)
        {
            this.anchorView = anchorView;
            this.text = text;
            this.isAbove = isAbove;
        }
    }

}
