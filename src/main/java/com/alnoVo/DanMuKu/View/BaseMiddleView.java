/*
 * Base for the centered floating pages: it inflates a shared frame (action bar, content area,
 * loading, no-data and no-network panels, a slide-in toast bar) and leaves the page body and the
 * click hooks to subclasses. Action-bar clicks go through one listener that hides the keyboard,
 * throttles repeat taps and then calls one of the overridable hooks. Queued toasts are handed to a
 * background thread, which posts show and hide messages to toastHandler one entry at a time, and
 * toastHandler runs the slide animations. The 1014 event listener is registered in onShow and
 * removed in onHide and onPause. The window parameters build a focusable, non-draggable, centered
 * system-alert window.
 */
package com.alnoVo.DanMuKu.View;

import com.alnoVo.DanMuKu.Main.EventListener;
import com.alnoVo.DanMuKu.Main.EventManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.FloatBaseView;
import com.alnoVo.DanMuKu.Tool.ScreenMetrics;
import com.xxlib.utils.DrawableUtils;
import com.xxlib.utils.ToastUtils;
import com.xxlib.utils.input.KeyboardUtils;
import com.xxlib.utils.log.Logger;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 浮窗中间视图的基类
 */
@SuppressLint("HandlerLeak")
public abstract class BaseMiddleView extends FloatBaseView {
    /**
     * Bound to the main looper, so postToast and postToastRes may be called from any thread.
     */
    private Handler mainHandler;
    /**
     * Time of the last accepted action-bar click, in milliseconds. It starts at 0, so the first
     * click is always accepted.
     */
    private long lastClickTime;


    /**
     * Always this view. The frame layout is inflated directly into it.
     */
    protected FloatBaseView rootView;

    /**
     * Subclass content is added here by addContentView and addLayoutResource. showActionBar and
     * hideActionBar set its top padding.
     */
    protected RelativeLayout contentContainer;

    /**
     * The only container that the removeView override takes views out of.
     */
    private RelativeLayout tipContainer;

    //右边的按钮
    protected View rightActionButton;

    //是否在加载数据中...
    protected boolean loading = false;

    protected View actionBarLayout;

    public View loadingView;
    public View noDataView;
    public View noNetView;

    /**
     * Text of the in-frame toast bar, filled by toastHandler.
     */
    private TextView toastText;

    /**
     * The toast bar that slideInAnim and slideOutAnim move. It stays GONE between toasts.
     */
    private View toastView;

    @SuppressLint("InflateParams")
    public BaseMiddleView(Context context, Object data) {
        super(context, data);

        this.context = context;

        // Created before anything else in the constructor, because the post methods depend on it.
        mainHandler = new Handler(this.context.getMainLooper());

        // Inflating with this view as the root attaches the frame's children straight to this
        // view. Every findViewById below depends on that.
        LayoutInflater.from(this.context).inflate(R.layout.view_float_view_middle_base, this);

        rootView = this;

        contentContainer = (RelativeLayout) rootView.findViewById(R.id.rl_container);
        tipContainer = (RelativeLayout) rootView.findViewById(R.id.rl_container_tip);

        // Runs after inflation because it looks up R.id.root_view inside the inflated frame.
        updateLayout();

        //无网络重试按钮
        rootView.findViewById(R.id.ll_no_net).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onRetry();
            }
        });

        //返回按钮
        rootView.findViewById(R.id.btn_action_bar_left).setOnClickListener(actionBarClickListener);

        //右侧按钮
        rightActionButton = rootView.findViewById(R.id.btn_action_bar_right);
        rightActionButton.setOnClickListener(actionBarClickListener);

        //左边文本按钮
        rootView.findViewById(R.id.btn_action_bar_left_text).setOnClickListener(actionBarClickListener);
        //右侧更多按钮
        rootView.findViewById(R.id.btn_action_bar_right_img_more).setOnClickListener(actionBarClickListener);

        // The listener returns false, so the action bar and its buttons still receive the touch
        // after the keyboard is hidden.
        rootView.findViewById(R.id.layout_actionbar).setOnTouchListener(new OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                onTouchActionBar();
                return false;
            }
        });

        //点击空白区域
        rootView.findViewById(R.id.rl_blank).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickBlank();
            }
        });

        // These four views are cached for the show and hide helpers below.
        actionBarLayout = findViewById(R.id.layout_actionbar);
        loadingView = findViewById(R.id.loading_view);
        noDataView = findViewById(R.id.ll_no_data);
        noNetView = findViewById(R.id.ll_no_net);

        toastText = (TextView) findViewById(R.id.tv_toast);

        toastView = findViewById(R.id.show_toast);

        //toast show
        slideInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
        // The toast bar is made visible when the slide-in starts, so it is not drawn before the
        // animation begins.
        slideInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                toastView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        slideOutAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_top);
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // When the slide-out ends, the bar is set to GONE so it no longer takes up layout
            // space.
            @Override
            public void onAnimationEnd(Animation animation) {
                toastView.setVisibility(View.GONE);
            }
        });

        // Background of the content area.
        contentContainer.setBackgroundDrawable(DrawableUtils.getDrawable(context, R.drawable.bg_float_view_main));
    }

    /**
     * 设置ActionBar 的左边按钮是否可用
     */
    protected void setActionBarLeftButtonEnable(boolean isEnable) {
        findViewById(R.id.btn_action_bar_left).setEnabled(isEnable);
    }

    /**
     * 设置ActionBar右边的两个按钮是否可用
     */
    protected void setActionBarRightButtonEnable(boolean isEnable) {
        findViewById(R.id.btn_action_bar_right).setEnabled(isEnable);
        findViewById(R.id.btn_action_bar_right_img_more).setEnabled(isEnable);
    }

    /**
     * 点击右侧更多按钮
     */
    protected void onClickMore() {

    }

    /**
     * touch 到actionBar 触发该方法
     */
    protected void onTouchActionBar() {
        KeyboardUtils.hideKeyboard(context, BaseMiddleView.this);
    }


    /**
     * 点击空白区域
     */
    @Override
    protected void onClickBlank() {
        KeyboardUtils.hideKeyboard(context, BaseMiddleView.this);
    }

    /**
     * 重试
     */
    public void onRetry() {

    }

    /**
     * 两次点击间隔超过1秒才有效，防止重复进入等情况
     */
    private boolean isClickAllowed() {
        // A click counts only if more than 1000 ms have passed since the last accepted one. For
        // example, clicks at 5000, 5600 and 6001 ms give true, false, true, because 600 is not
        // over 1000 but 1001 is. Rejected clicks do not move lastClickTime.
        long clickTime = System.currentTimeMillis();
        boolean delay = false;
        if ((clickTime - lastClickTime) > 1000) {
            lastClickTime = clickTime;
            delay = true;
        }
        return delay;
    }

    /**
     * ActionBar 按钮的统一点击处理
     */
    private View.OnClickListener actionBarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The keyboard is hidden before the throttle check, so even a rejected tap closes it.
            KeyboardUtils.hideKeyboard(context, BaseMiddleView.this);

            if (!isClickAllowed()) {
                return;
            }

            // Each of the four action-bar buttons maps to its own hook. Any other view id does
            // nothing.
            switch (v.getId()) {
                case R.id.btn_action_bar_left://返回
                    onClickBack();
                    break;
                case R.id.btn_action_bar_right:
                    onClickRight();
                    break;
                case R.id.btn_action_bar_left_text:
                    onClickLeftText();
                    break;
                case R.id.btn_action_bar_right_img_more://更多
                    onClickMore();
                    break;
            }
        }
    };


    @Override
    public void onShow() {
        // While the page is shown, it receives event 1014 through closingToastListener.
        EventManager.getInstance().register(1014, closingToastListener);
    }

    /**
     * 隐藏view 需要处理的事情
     */
    @Override
    public void onHide() {
        // Balances the registration made in onShow.
        EventManager.getInstance().unregister(1014, closingToastListener);
    }

    @Override
    public void updateLayout() {
        Logger.log("BaseMiddleView", "updateLayout");
        // Adjusts the frame's root view to the current screen metrics. The constructor calls it
        // once after inflation.
        ScreenMetrics.adjustLayout(context, rootView.findViewById(R.id.root_view));
    }

    @Override
    public void initWindowParams() {
        // draggable and focusable are set here along with the window parameters.
        setClickBlankType(5);
        draggable = false;
        focusable = true;

        // A new LayoutParams object is built on each call, replacing any earlier one.
        windowParams = new WindowManager.LayoutParams(); // 创建窗口参数
        // TYPE_SYSTEM_ALERT puts the page in a system overlay window above other apps.
        windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // 设置window type
        windowParams.format = PixelFormat.RGBA_8888; // 设置像素格式

        windowParams.gravity = Gravity.CENTER; // 调整悬浮窗口至中间
    }

    public View getView() {
        return rootView;
    }

    /**
     * 设置actionbar 的名字
     */
    protected void setActionBarTitle(String title) {
        ((TextView) rootView.findViewById(R.id.tv_action_bar_title)).setText(title);
    }

    /**
     * 隐藏标题
     */
    protected void hideActionBarTitle() {
        rootView.findViewById(R.id.tv_action_bar_title).setVisibility(View.GONE);
    }

    /**
     * 添加contentView
     */
    protected void addContentView(View contentView) {
        // No layout params are passed, so the view keeps its own params or gets the container's
        // defaults.
        contentContainer.addView(contentView);
    }

    /**
     * 添加内容xml
     */
    @SuppressLint("InflateParams")
    protected void addLayoutResource(int layout) {
        // Inflating with a null root drops the XML root's layout params. That is why MATCH_PARENT
        // params are passed explicitly on the next line.
        View view = LayoutInflater.from(context).inflate(layout, null);
        contentContainer.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * 设置actionbar 右侧按钮状态
     *
     * @param visible true：显示 false：隐藏
     */
    protected void setActionBarRightVisible(boolean visible) {
        if (visible) {
            rootView.findViewById(R.id.btn_action_bar_right).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btn_action_bar_right).setVisibility(View.GONE);
        }
    }

    /**
     * 右侧的按钮点击
     */
    protected void onClickRight() {

    }

    /**
     * 设置actionbar 右侧按钮文字
     */
    protected void setActionBarRightText(String text) {

        ((TextView) rootView.findViewById(R.id.tv_action_bar_right)).setText(text);
        // Setting the text also makes the right button visible.
        rootView.findViewById(R.id.btn_action_bar_right).setVisibility(View.VISIBLE);
    }

    /**
     * hide actionbar 的两个按钮
     */
    protected void hideRightButtons() {
        // Hides the text button, the "more" image and its label together.
        rootView.findViewById(R.id.btn_action_bar_right).setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_action_bar_right_img_more).setVisibility(View.GONE);
        rootView.findViewById(R.id.tv_action_bar_more).setVisibility(View.GONE);
    }


    /**
     * loading mirrors whether the loading view is shown. Subclasses can read it.
     */
    protected void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        loading = true;
    }

    protected void hideLoading() {
        loadingView.setVisibility(View.GONE);
        loading = false;
    }


    @SuppressLint("ShowToast")
    protected void postToast(final String text) {
        // Posts to the main looper, so the system toast is shown on the UI thread whatever thread
        // calls this.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(context, text);
            }
        });
    }

    @SuppressLint("ShowToast")
    protected void postToastRes(final int textRes) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(context, context.getString(textRes));
            }
        });
    }


    @SuppressLint("ShowToast")
    protected void enqueueErrorToast(String text) {
        // Text equal to the toast now on screen (lastToastText) is dropped. Entries still waiting
        // in the queue are not compared.
        if (!lastToastText.equals(text)) {
            ToastEntry entry = new ToastEntry();
            entry.isError = true;
            entry.text = text;
            toastQueue.add(entry);
            drainToastQueue();
        }
    }

    /**
     * toast排队错误信息
     */
    @SuppressLint("ShowToast")
    protected void enqueueErrorToastRes(int textId) {
        // The entry is built first because its text has to be resolved from the resource before
        // the duplicate check.
        ToastEntry entry = new ToastEntry();
        entry.isError = true;
        entry.text = getStringRes(textId);
        if (!lastToastText.equals(entry.text)) {
            toastQueue.add(entry);
            drainToastQueue();
        }
    }

    /**
     * toast排队提示信息
     */
    protected void enqueueNoticeToast(String text) {
        if (!lastToastText.equals(text)) {
            ToastEntry entry = new ToastEntry();
            entry.isError = false;
            entry.text = text;
            toastQueue.add(entry);
            drainToastQueue();
        }
    }

    /**
     * toast排队提示信息
     */
    protected void enqueueNoticeToastRes(int textId) {
        ToastEntry entry = new ToastEntry();
        entry.isError = false;
        entry.text = getStringRes(textId);
        if (!lastToastText.equals(entry.text)) {
            toastQueue.add(entry);
            drainToastQueue();
        }
    }

    /**
     * 最后一次的toast提示
     */
    private String lastToastText = "";

    /**
     * True while a drain thread is running. It keeps a second thread from starting.
     */
    private boolean toastRunning = false;

    private Animation slideInAnim;
    private Animation slideOutAnim;

    /**
     * Shows queued toasts one by one. Each entry is shown, left up for 2200 ms and then hidden.
     * For example, three queued entries take about 6.6 seconds to pass.
     */
    protected void drainToastQueue() {

        // Entries added while a drain is running are picked up by the running thread's loop,
        // because it reruns the isEmpty check after each toast.
        if (toastRunning) {
            return;
        }
        toastRunning = true;

        // The sleeps run on a separate thread so the UI thread is never blocked. View changes are
        // passed back through toastHandler.
        new Thread() {
            @Override
            public void run() {
                while (!toastQueue.isEmpty()) {
                    ToastEntry toastEntry = (ToastEntry) toastQueue.poll();
                    Message msg = toastHandler.obtainMessage();
                    msg.obj = toastEntry;
                    msg.what = 0;
                    toastHandler.sendMessage(msg);

                    try {
                        Thread.sleep(2200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    //发送一个隐藏消息
                    toastHandler.sendEmptyMessage(1);
                    // Cleared after each hide, so the same text can be queued again once it has
                    // left the screen.
                    lastToastText = "";
                }
                // Reset once the queue is found empty, so the next enqueue starts a new thread.
                toastRunning = false;
            }
        }.start();
    }

    /**
     * Holds ToastEntry objects. The enqueue methods add entries, and the drain thread polls them.
     */
    private Queue toastQueue = new LinkedList();

    @SuppressLint("HandlerLeak")
    private Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 1 slides the bar out. Any other value shows the ToastEntry in msg.obj.
            if (msg.what == 1) {
                toastView.startAnimation(slideOutAnim);
            } else {
                ToastEntry toastEntry = (ToastEntry) msg.obj;
                // Recorded here, when the toast is actually displayed, so the enqueue methods
                // compare against the text on screen.
                lastToastText = toastEntry.text;
                toastText.setText(toastEntry.text);
                if (toastEntry.isError) {
                    // Error entries use a red background, and notices use a blue one.
                    toastView.setBackgroundColor(context.getResources().getColor(R.color.toast_red));
                } else {
                    toastView.setBackgroundColor(context.getResources().getColor(R.color.toast_blue));
                }
                toastView.setVisibility(View.VISIBLE);
                toastView.startAnimation(slideInAnim);
            }
        }
    };


    /**
     * 设置ActionBar 左侧的子标题
     */
    protected void setActionBarLeftText(String text) {
        ((TextView) rootView.findViewById(R.id.tv_action_bar_left_text)).setText(text);
        // The text button replaces the back arrow. showBackButton does the reverse.
        rootView.findViewById(R.id.btn_action_bar_left_text).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.btn_action_bar_left).setVisibility(View.GONE);
    }

    /**
     * 显示返回箭头按钮
     */
    protected void showBackButton() {
        rootView.findViewById(R.id.btn_action_bar_left).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.btn_action_bar_left_text).setVisibility(View.GONE);
    }

    /**
     * 无数据背景是否已设置，只设置一次
     */
    boolean noDataShown = false;

    boolean networkErrorShown = false;

    /**
     * 显示没有数据界面
     */
    protected void showNoData() {
        // The no-data icon drawable is loaded only on the first call. Later calls only change
        // visibility.
        if (!noDataShown) {
            noDataShown = true;
            findViewById(R.id.iv_no_data).setBackgroundDrawable(DrawableUtils.getDrawable(context, R.drawable.icon_logo_no_data));
        }
        noDataView.setVisibility(View.VISIBLE);
    }

    protected void hideNoData() {
        noDataView.setVisibility(View.GONE);
    }

    protected void showNoNet() {
        // The no-network icon is set each time the panel is shown.
        findViewById(R.id.iv_no_net).setBackgroundDrawable(getResources().getDrawable(R.drawable.no_net_selector));
        noNetView.setVisibility(View.VISIBLE);
    }

    protected void hideNoNet() {
        // The icon drawable is released along with hiding the panel. showNoNet sets it again.
        findViewById(R.id.iv_no_net).setBackgroundDrawable(null);
        noNetView.setVisibility(View.GONE);
    }

    /**
     * 设置没有数据的文字
     */
    protected void setNoDataText(CharSequence text) {
        ((TextView) noDataView.findViewById(R.id.no_data_text)).setText(text);
    }

    /**
     * 左侧的文字点击
     */
    protected void onClickLeftText() {
    }

    /**
     * 返回按钮点击
     */
    protected void onClickBack() {
        // The default back action. Subclasses may override it.
        DanMuKuManager.goBack();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back-key press is consumed on ACTION_DOWN and calls onBackKey. The matching ACTION_UP
        // and all other keys go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBackKey();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 点击手机上的返回键
     */
    protected void onBackKey() {
        DanMuKuManager.goBack();
    }

    /**
     * 获得字符串资源
     */
    protected String getStringRes(int stringId) {
        return context.getResources().getString(stringId);
    }

    /**
     * 显示actionBar
     */
    protected void showActionBar() {
        actionBarLayout.setVisibility(View.VISIBLE);
        // The top padding leaves room for the action bar: 50 dp, for example 100 px at density 2.
        contentContainer.setPadding(0, (int) (50 * DanMuKuManager.density), 0, 0);
    }

    /**
     * 隐藏actionBar
     */
    protected void hideActionBar() {
        // The bar is made invisible only when its top is at 0. The padding is cleared in every
        // case.
        if (actionBarLayout.getTop() == 0) {
            actionBarLayout.setVisibility(View.INVISIBLE);
        }
        contentContainer.setPadding(0, 0, 0, 0);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.log("BaseMiddleView", "w : " + w + ", h: " + h);
        Logger.log("BaseMiddleView", "ow : " + oldw + ", oh: " + oldh);
        // A height change of more than 200 px with the width unchanged is treated as the keyboard
        // opening or closing. For example, 1200 to 700 px (a 500 px drop) calls onKeyboardShow. A
        // drop from 1200 to 1100 px calls nothing.
        if (h < oldh && w == oldw && oldh - h > 200) {
            // Posting with no delay runs the hook after the current size change and layout pass,
            // not inside onSizeChanged.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    onKeyboardShow();
                }
            }, 0);
        } else if (h > oldh && w == oldw && h - oldh > 200) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    onKeyboardHide();
                }
            }, 0);
        }
    }

    protected void onKeyboardShow() {
    }

    protected void onKeyboardHide() {

    }

    protected void addExpressView(View view) {
        ((ViewGroup) findViewById(R.id.express_view_container)).addView(view);
    }

    /**
     * Toast 消息对象、暂存toast 中的信息
     */
    public static class ToastEntry {

        /**
         * toast 内容
         */
        public String text;

        /**
         * 是否以错误样式显示
         */
        public boolean isError;
    }

    @Override
    public void removeView(View view) {
        try {
            // Overrides ViewGroup.removeView, so views are removed from tipContainer and not from
            // this view. Any exception is printed and swallowed.
            tipContainer.removeView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showNoNetWithText(String text) {
        // Uses the no-network panel with the no-data icon and a custom message.
        findViewById(R.id.iv_no_net).setBackgroundResource(R.drawable.icon_logo_no_data);
        ((TextView) findViewById(R.id.no_net_text)).setText(text);
        noNetView.setVisibility(View.VISIBLE);
    }

    protected void setNoNetText(String text) {
        ((TextView) findViewById(R.id.no_net_text)).setText(text);
    }

    /**
     * 显示更多按钮
     */
    protected void showMoreButton() {
        // The image "more" button and its label take the place of the text button.
        findViewById(R.id.btn_action_bar_right).setVisibility(View.GONE);
        findViewById(R.id.btn_action_bar_right_img_more).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_action_bar_more).setVisibility(View.VISIBLE);
    }

    /**
     * Same as showMoreButton, but with a custom icon resource.
     */
    protected void setMoreIcon(int id) {
        findViewById(R.id.btn_action_bar_right).setVisibility(View.GONE);
        ImageView imageView = (ImageView) findViewById(R.id.btn_action_bar_right_img_more);
        imageView.setImageResource(id);
        imageView.setVisibility(View.VISIBLE);
        findViewById(R.id.tv_action_bar_more).setVisibility(View.VISIBLE);
    }

    /**
     * Adds an image button, 40 dp wide with 8 dp horizontal padding, and a 12 sp white label to
     * the right-hand image layout. Returns the image so the caller can change it later.
     */
    protected View addActionBarImage(int id, int textId, OnClickListener onClickListener) {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(id);
        imageView.setLayoutParams(new LinearLayout.LayoutParams((int) (40 * DanMuKuManager.density), LinearLayout.LayoutParams.MATCH_PARENT));
        imageView.setPadding((int) (8 * DanMuKuManager.density), 0, (int) (8 * DanMuKuManager.density), 0);
        imageView.setOnClickListener(onClickListener);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.btn_action_bar_right_img_layout);
        // Inserting at index 0, with the label at index 1, puts each new pair ahead of the pairs
        // added before it.
        linearLayout.addView(imageView, 0);
        TextView label = new TextView(getContext());
        label.setText(textId);
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(12);
        label.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.addView(label, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    /** Closes the emoji panel and gives the action bar back (the keyboard went, or came in portrait). */
    protected void toggleExpressionOff() {
        // This is the same container that addExpressView fills.
        findViewById(R.id.express_view_container).setVisibility(View.GONE);
        showActionBar();
    }

    /** Event 1014: the page that just closed leaves its toast text to the page shown now. */
    private final EventListener closingToastListener = new EventListener() {
        @Override
        public void onEvent(int id, Object... args) {
            // args[0] must be a String, or the cast throws.
            enqueueNoticeToast((String) args[0]);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters here as well as in onHide, so a paused page stops queueing toasts from event
        // 1014.
        EventManager.getInstance().unregister(1014, closingToastListener);
    }
}
