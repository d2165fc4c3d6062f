/*
 * Builds a full-screen floating dialog from a FloatDialogParams.Params object. The constructor
 * copies the title, content, button texts, listeners and flags into fields, inflates the layout,
 * then fills the views, wires the buttons and sets up the window parameters, in that order. Either
 * button first calls DanMuKuManager.goBack() and then forwards the click to the matching caller
 * listener, if one was given. Back-key handling follows backKeyEnabled, blank-area cancelling
 * follows blankClickEnabled, and hiding clears DanMuKuManager.isDialogShowing.
 */
package com.alnoVo.DanMuKu.View;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.FloatBaseView;
import com.alnoVo.DanMuKu.Main.FloatDialogParams;

public class CommonDialogView extends FloatBaseView
{
    public String titleText;
    public CharSequence contentText;
    public String negativeText;
    public String positiveText;
    private TextView titleView;
    private TextView messageView;
    private TextView negativeButton;
    private TextView positiveButton;
    private View titleLayout;
    public View.OnClickListener negativeListener;
    public View.OnClickListener positiveListener;
    public boolean singleButton = false;
    public boolean backKeyEnabled = true;
    public boolean showTitle = true;
    public boolean blankClickEnabled = true;

    public CommonDialogView(Context c, FloatDialogParams.Params params)
    {
        super(c, params);
        this.context = c;

        // These fields must be set before the layout is inflated, because initViews and
        // initWindowParams read them.
        this.titleText = params.title;
        this.contentText = params.content;
        this.negativeText = params.negativeText;
        this.positiveText = params.positiveText;
        this.singleButton = params.singleButton;
        this.negativeListener = params.negativeListener;
        this.positiveListener = params.positiveListener;
        this.showTitle = params.showTitle;
        this.backKeyEnabled = params.backKeyEnabled;
        this.blankClickEnabled = params.blankClickEnabled;

        // Inflating with this as the root attaches the layout to this view, so the findViewById
        // calls in initViews search it.
        LayoutInflater.from(this.context).inflate(R.layout.view_float_common_dialog, this);
        initViews();
        bindListeners();
        initWindowParams();
    }

    private void initViews()
    {
        positiveButton = (TextView) this.findViewById(R.id.positive);
        negativeButton = (TextView) this.findViewById(R.id.negative);
        messageView = (TextView) this.findViewById(R.id.et_message);
        titleView = (TextView) this.findViewById(R.id.tv_title);

        positiveButton.setText(positiveText);
        negativeButton.setText(negativeText);
        messageView.setText(contentText);
        titleView.setText(titleText);

        // In single-button mode the negative button and its divider are removed, and the positive
        // button takes the whole-width background.
        if (singleButton)
        {
            negativeButton.setVisibility(View.GONE);
            this.findViewById(R.id.dialog_divider_two).setVisibility(View.GONE);
            positiveButton.setBackgroundResource(R.drawable.bg_float_view_dialog_whole_btn);
            negativeButton.setBackgroundResource(R.drawable.bg_float_view_dialog_whole_btn);
        }

        titleLayout = this.findViewById(R.id.title);

        if (showTitle)
        {
            titleLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            titleLayout.setVisibility(View.GONE);
        }
    }

    private void bindListeners()
    {
        positiveButton.setOnClickListener(buttonClickListener);
        negativeButton.setOnClickListener(buttonClickListener);
    }

    /**
     * Shared by both buttons. goBack() runs before the caller's listener whichever button was
     * pressed, so a null listener still leaves the dismissal in place.
     */
    private OnClickListener buttonClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            DanMuKuManager.goBack();
            switch (v.getId())
            {
                case R.id.negative:
                    if (negativeListener != null)
                    {
                        negativeListener.onClick(v);
                    }
                    break;

                case R.id.positive:
                    if (positiveListener != null)
                    {
                        positiveListener.onClick(v);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private void dismissByBack()
    {
        DanMuKuManager.goBack();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // handled starts true. When backKeyEnabled is false, every key event, Back included, is
        // consumed here and never reaches child views.
        boolean handled = true;

        if (backKeyEnabled)
        {
            // Only the down action of Back dismisses the dialog; the matching up event falls
            // through to super.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
            {
                dismissByBack();
            }
            else
            {
                handled = super.dispatchKeyEvent(event);
            }
        }

        return handled;
    }

    /**
     * Replaces the negative listener. This takes effect on the next click, because
     * buttonClickListener reads negativeListener at click time.
     */
    public void setmListener(OnClickListener mListener)
    {
        this.negativeListener = mListener;
    }

    /**
     * These text setters only store the field. initViews copied the texts into the views during
     * construction, so later calls do not change what is shown.
     */
    public void setmTitleText(String mTitleText)
    {
        this.titleText = mTitleText;
    }

    public void setmContentText(String mContentText)
    {
        this.contentText = mContentText;
    }

    public void setmNegativeText(String mNegativeText)
    {
        this.negativeText = mNegativeText;
    }

    public void setmPositiveText(String mPositiveText)
    {
        this.positiveText = mPositiveText;
    }

    @Override
    public void onShow()
    {
    }

    @Override
    public void onResumeBase()
    {
        super.onResumeBase();
    }

    @Override
    public void onHide()
    {
        // Resets the manager's dialog flag whenever this view is hidden.
        DanMuKuManager.isDialogShowing = false;
    }

    @Override
    public void initWindowParams()
    {
        this.setClickBlankType(5);
        // cancelOnBlankClick copies the flag taken from params.
        this.cancelOnBlankClick = this.blankClickEnabled;

        // A new LayoutParams is built each call. TYPE_PHONE makes an overlay window, RGBA_8888
        // allows translucent pixels, and MATCH_PARENT in both directions with centred gravity
        // makes the window cover the whole screen.
        windowParams = new WindowManager.LayoutParams();

        windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;

        windowParams.format = PixelFormat.RGBA_8888;

        windowParams.gravity = Gravity.CENTER;

        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    }
}
