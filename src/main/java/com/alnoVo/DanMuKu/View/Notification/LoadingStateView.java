/*
 * A frame over the notification list that shows one of three states: hidden, a loading animation,
 * or a message with an image. Each show and hide method switches child visibility based on the
 * current state before recording the new one, so each change undoes only what the previous state
 * showed. A separate login link can be shown on top of any state. Clicks go to a ReloadListener:
 * any click after showNoNetwork asks for a reload, and a click on the login link asks for login.
 */
package com.alnoVo.DanMuKu.View.Notification;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xmodgamesmax.R;

/**
 * Loading状态视图. 负责显示Loading、加载失败等信息
 */
public class LoadingStateView extends FrameLayout implements View.OnClickListener {

    /**
     * 没有数据时，显示Image
     */
    private ImageView stateImage;
    /**
     * 没有数据时，显示Text
     */
    private TextView stateText;
    /**
     * Loading时，显示动画图片
     */
    private View loadingView;
    /**
     * 显示登录的文字提示
     */
    private TextView loginText;

    /**
     * 重置状态监听器. 在出现网络错误时可以回调此监听器
     */
    private ReloadListener reloadListener;

    /**
     * 记录当前是否显示无网络
     */
    private boolean showNoNetwork = false;

    /**
     * Starts at 0, which matches no state, until onFinishInflate calls toHiddenState.
     */
    private int state;

    /**
     * 视图状态
     */
    private static final int STATE_HIDE = 1;
    /**
     * 视图状态
     */
    private static final int STATE_LOADING = 2;
    /**
     * 视图状态
     */
    private static final int STATE_MESSAGE = 3;

    /**
     * Image和Text的root
     */
    private View stateLayout;

    /**
     * Child views are found only in onFinishInflate, so the view needs to be inflated from a
     * layout that holds these ids.
     */
    public LoadingStateView(Context context) {
        super(context);
    }

    public LoadingStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        stateLayout = findViewById(R.id.notification_state_layout);
        stateText = (TextView) findViewById(R.id.notification_state_text);
        loginText = (TextView) findViewById(R.id.notification_state_to_login);
        stateImage = (ImageView) findViewById(R.id.notification_state_image);
        loadingView = findViewById(R.id.notification_loading);
        // The whole frame listens for clicks, so a tap anywhere on it can trigger the reload after
        // a no-network message.
        setOnClickListener(this);

        final String prePart = getResources().getString(R.string.float_not_login_pre_part);
        final String postPart = getResources().getString(R.string.float_not_login_post_part);
        final String loginClickText = prePart + postPart;
        final SpannableString spannableString = new SpannableString(loginClickText);
        // The underline and colour cover only the first part; with a 5-character first part they
        // span indices 0 to 5, and the second part stays plain.
        spannableString.setSpan(new UnderlineSpan(), 0, prePart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.Blue2)), 0,
                prePart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginText.setText(spannableString);
        loginText.setOnClickListener(this);

        toHiddenState();
    }

    /**
     * 设置重置状态监听器. 在出现网络错误时可以回调此监听器
     * @param reloadListener
     */
    public void setReloadListener(ReloadListener reloadListener){
        this.reloadListener = reloadListener;
    }

    /**
     * 在当前列表中是否没有数据的情况下，显示自定义提示文字
     * @param string
     * @param imageResource imageView的资源Id
     */
    public void showMessage(CharSequence string, int imageResource) {
        // From hidden, the frame itself becomes visible; from loading, the animation is hidden;
        // from message, the layout is already showing and only the text and image change.
        if (state == STATE_HIDE) {
            setVisibility(VISIBLE);
        } else if (state == STATE_LOADING) {
            loadingView.setVisibility(GONE);
        }
        state = STATE_MESSAGE;
        stateLayout.setVisibility(VISIBLE);
        stateText.setText(string);
        stateImage.setBackgroundResource(imageResource);
    }

    /**
     * 在当前列表中是否没有数据的情况下，显示自定义提示文字
     * @param stringResource 字符串res
     */
    public void showMessageRes(int stringResource) {
        showMessage(getResources().getString(stringResource), R.drawable.icon_logo_no_data);
    }

    /**
     * 在当前列表中是否没有数据的情况下，显示自定义提示文字
     * @param stringResource 字符串
     */
    public void showMessageText(CharSequence stringResource) {
        showMessage(stringResource, R.drawable.icon_logo_no_data);
    }

    /**
     * 显示默认的Loding动画.
     */
    public void showLoading() {
        if (state == STATE_HIDE) {
            setVisibility(VISIBLE);
        } else if (state == STATE_MESSAGE) {
            stateLayout.setVisibility(GONE);
        }
        state = STATE_LOADING;
        loadingView.setVisibility(VISIBLE);
    }

    /**
     * 在无网络情况下，显示自定义文字提示.
     * 同时若用户点击提示，则允许用户重试
     * @param stringResource
     */
    public void showNoNetwork(int stringResource) {
        // Set before showMessage; only onClick clears it, on the tap that triggers the reload.
        showNoNetwork = true;
        showMessage(getResources().getString(stringResource), R.drawable.no_net_selector);
    }

    /**
     * 显示登录提示.
     * 点击时回调ReloadListener.onLogin方法
     */
    public void showLoginHint() {
        // Independent of state: the other show and hide methods never touch it, so callers hide it
        // themselves, as onReload does in the presenters.
        loginText.setVisibility(View.VISIBLE);
    }

    public void hideLoginHint() {
        loginText.setVisibility(View.GONE);
    }

    /**
     * 隐藏loading界面
     */
    public void hideState() {
        // Hides only the child that the current state showed; when the view is already hidden,
        // nothing changes.
        if (state == STATE_MESSAGE) {
            stateLayout.setVisibility(GONE);
        } else if (state == STATE_LOADING) {
            loadingView.setVisibility(GONE);
        }
        if (state != STATE_HIDE) {
            toHiddenState();
        }
    }

    private void toHiddenState() {
        state = STATE_HIDE;
        setVisibility(GONE);
    }

    public boolean isStateShown() {
        return state != STATE_HIDE;
    }

    @Override
    public void onClick(View view) {
        if (reloadListener != null) {
            // The no-network check comes first, so while the flag is set, even a tap on the login
            // link reloads instead of logging in.
            if (showNoNetwork) {
                showNoNetwork = false;
                reloadListener.onReload();
            } else if (view.getId() == R.id.notification_state_to_login) {
                reloadListener.onLogin();
            }
        }
    }

    /**
     * 重载监听器. 当出现网络异常时，可以通过此监听器进行重新加载
     */
    public interface ReloadListener {
        void onReload();
        void onLogin();
    }
}
