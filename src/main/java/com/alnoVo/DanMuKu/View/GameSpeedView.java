/*
 * A floating panel that changes the speed of the running game through the current plugin's IPC
 * controller. The static fields hold the speed value, the on/off state, the step mode and the two
 * displayed digit strings, so they outlive each panel and a new panel redraws from them;
 * resetState restores the defaults. The plus and minus buttons change speedValue through add or
 * decreaseParams. Those call setScale to turn the value into a tick and send it, then return the
 * integer part and first decimal digit for the two text views. The switch sends either the stored
 * value or 0, and Back or the exit button closes the panel through DanMuKuManager.goBack().
 */
package com.alnoVo.DanMuKu.View;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.FloatBaseView;
import com.alnoVo.GameSpeed.Arith;

public class GameSpeedView extends FloatBaseView
{
    // 变速的静态状态
    public static int speedRunning = 1;
    /**
     * The speed scale, clamped to -100..100 by add and decreaseParams. A value of 0 sends tick
     * 1000, the same tick the off switch sends.
     */
    public static float speedValue = 0;
    /**
     * Mode 0 steps in whole units on a graded scale; mode 1 steps by 0.1.
     */
    public static int paramMode = 0;
    /**
     * The integer part and the first decimal digit of speedValue, as shown in the two text views.
     */
    public static String[] displayValues = new String[]{"0", "0"};

    private LinearLayout rootLayout;
    private ImageView addButton;
    private ImageView subButton;
    private ImageView editParamsBg;
    public ImageView switchButton;
    public TextView valueLeftText;
    public TextView valueRightText;
    private ImageView byteParamsBg;
    private ImageView byteTipLeft;
    private ImageView byteTipRight;
    private ImageView exitButton;

    /**
     * Restores the defaults only. It sends nothing to the plugin and does not touch any open
     * panel's views.
     */
    public static void resetState()
    {
        speedRunning = 1;
        speedValue = 0;
        paramMode = 0;
        displayValues = new String[]{"0", "0"};
    }

    public GameSpeedView(Context context)
    {
        super(context);

        // initViews must run before bindClicks, because bindClicks uses switchButton and the other
        // views that initViews looks up.
        LayoutInflater.from(this.context).inflate(R.layout.float_view_game_speed, this);

        initViews();
        bindClicks();
    }

    // 绑定控件监听器
    private void bindClicks()
    {

        // The icon follows the static speedRunning, so a reopened panel shows the last state: the
        // start icon when off, the stop icon when running.
        if (speedRunning == 0)
        {
            this.switchButton.setBackgroundResource(R.drawable.gamespeed_bt_switch_start);
        }
        else
        {
            this.switchButton.setBackgroundResource(R.drawable.gamespeed_bt_switch_stop);
        }

        this.switchButton.setOnClickListener(clickListener);


        addButton.setOnClickListener(clickListener);
        subButton.setOnClickListener(clickListener);
        editParamsBg.setOnClickListener(clickListener);
        exitButton.setOnClickListener(clickListener);
    }

    private OnClickListener clickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

            switch (v.getId())
            {
                case R.id.setting_edit_params_bg:
                    toggleParamMode();
                    break;

                case R.id.setting_add_params:
                    onAddClicked();
                    break;

                case R.id.setting_sub_params:
                    onSubClicked();
                    break;

                case R.id.setting_switch:
                    toggleSwitch();
                    break;

                case R.id.exit_button:
                    closeWindow();
                    break;

                default:
                    break;
            }
        }
    };


    protected void closeWindow()
    {
        DanMuKuManager.goBack();
    }

    @Override
    public void onShow()
    {
    }

    // 初始化view
    private void initViews()
    {
        addButton = (ImageView) this.findViewById(R.id.setting_add_params);
        subButton = (ImageView) this.findViewById(R.id.setting_sub_params);
        editParamsBg = (ImageView) this.findViewById(R.id.setting_edit_params_bg);
        switchButton = (ImageView) this.findViewById(R.id.setting_switch);
        valueLeftText = (TextView) this.findViewById(R.id.setting_edit_params_left);
        valueRightText = (TextView) this.findViewById(R.id.setting_edit_params_right);
        byteParamsBg = (ImageView) this.findViewById(R.id.setting_byte_params);
        byteTipLeft = (ImageView) this.findViewById(R.id.setting_byte_tip_left);
        byteTipRight = (ImageView) this.findViewById(R.id.setting_byte_tip_right);
        exitButton = (ImageView) this.findViewById(R.id.exit_button);

        // The content container shares clickListener, but its id matches no case, so its clicks
        // hit the default branch and do nothing.
        this.findViewById(R.id.big_window_layout_content).setOnClickListener(clickListener);
        rootLayout = (LinearLayout) this.findViewById(R.id.rl_layout);

        RelativeLayout.LayoutParams linear = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);

        // The width is the screen width capped at 360dp. For example, 1080px at density 2 gives
        // min(1080, 720) = 720, and 600px at density 2 gives 600.
        linear.width = (int) ((outMetrics.widthPixels < (int) 360.0f * outMetrics.density) ? outMetrics.widthPixels : 360.0f
                * outMetrics.density);

        rootLayout.setLayoutParams(linear);

        valueLeftText.setText(displayValues[0]);
        valueRightText.setText(displayValues[1]);

        // Restores the mode indicator from the static paramMode.
        if (paramMode == 0)
        {
            byteParamsBg.setBackgroundResource(R.drawable.gamespeed_bg_params_left);
            byteTipLeft.setVisibility(View.VISIBLE);
            byteTipRight.setVisibility(View.INVISIBLE);
        }
        else
        {
            byteParamsBg.setBackgroundResource(R.drawable.gamespeed_bg_params_right);
            byteTipRight.setVisibility(View.VISIBLE);
            byteTipLeft.setVisibility(View.INVISIBLE);
        }
    }

    // 设置scale的值
    public static void setScale(float scale)
    {
        // speedLevel is the scale in tenths, truncated toward zero. Levels of zero or more map
        // linearly up from 1000. Negative levels give 10000/(|level|+10) with integer division.
        // For example, scale 2 gives 3000, -2 gives 333, 100 gives 101000 and -100 gives 9.
        // Without a current plugin (none installed for the game) nothing is sent.
        int speedLevel = (int) Arith.mul(scale, 10);

        int tick = 0;

        if (speedLevel >= 0)
        {
            tick = speedLevel * 100 + 1000;
        }
        else
        {
            tick = 10000 / ((-speedLevel) + 10);
        }

        // The tick is computed before this check, so without a plugin the value is simply dropped
        // while the callers still update their state.
        if (DanMuKuService.pluginManager.getCurrentPlugin() == null)
        {
            return;
        }

        DanMuKuService.pluginManager.getCurrentPlugin().getIpcController().setSpeed(
                tick);
    }

    /**
     * In mode 0 the step grows with distance from zero: 1 inside [-5,5), 5 inside [-20,20), 10
     * inside [-30,30), 20 inside [-50,50) and 50 inside [-100,100). For example 3→4, 5→10, 20→30,
     * 30→50, 50→100 and -100→-50. Results over 100 are clamped, and 100 itself matches no band and
     * stays. Mode 1 adds 0.1 while the value is below 100.
     */
    public String[] add()
    {
        if (paramMode == 0)
        {
            if (speedValue >= -3 && speedValue < 3)
            {
                speedValue = (Arith.add(speedValue, 1.0f));
            }
            else if (speedValue >= -5 && speedValue < 5)
            {
                speedValue = (Arith.add(speedValue, 1.0f));
            }
            else if (speedValue >= -20 && speedValue < 20)
            {
                speedValue = (Arith.add(speedValue, 5.0f));
            }
            else if (speedValue >= -30 && speedValue < 30)
            {
                speedValue = (Arith.add(speedValue, 10.0f));
            }
            else if (speedValue >= -50 && speedValue < 50)
            {
                speedValue = (Arith.add(speedValue, 20.0f));
            }
            else if (speedValue >= -100 && speedValue < 100)
            {
                speedValue = (Arith.add(speedValue, 50.0f));
            }

            if (speedValue > 100)
            {
                speedValue = 100;
            }
        }
        else
        {
            if (speedValue < 100)
            {
                speedValue = (Arith.add(speedValue, 0.1f));
            }
        }

        setScale(speedValue);

        // Splits the float's text at the decimal point: 4.0 gives {"4","0"} and 12.5 gives
        // {"12","5"}.
        String speedStr = String.valueOf(speedValue);
        return new String[]{
                speedStr.substring(0, speedStr.indexOf(".")), speedStr.substring(speedStr.indexOf(".") + 1, speedStr.indexOf(".") + 2)
        };
    }

    /**
     * Mirrors add, with each band closed at the top instead of the bottom: 5→4, 10→5, 30→20, 50→30
     * and 100→50. -100 matches no band and stays, and anything below -100 is clamped. Mode 1
     * subtracts 0.1 while the value is above -100.
     */
    public String[] decreaseParams()
    {

        if (paramMode == 0)
        {
            if (speedValue > -3 && speedValue <= 3)
            {
                speedValue = (Arith.sub(speedValue, 1.0f));
            }
            else if (speedValue > -5 && speedValue <= 5)
            {
                speedValue = (Arith.sub(speedValue, 1.0f));
            }
            else if (speedValue > -20 && speedValue <= 20)
            {
                speedValue = (Arith.sub(speedValue, 5.0f));
            }
            else if (speedValue > -30 && speedValue <= 30)
            {
                speedValue = (Arith.sub(speedValue, 10.0f));
            }
            else if (speedValue > -50 && speedValue <= 50)
            {
                speedValue = (Arith.sub(speedValue, 20.0f));
            }
            else if (speedValue > -100 && speedValue <= 100)
            {
                speedValue = (Arith.sub(speedValue, 50.0f));
            }

            if (speedValue < -100)
            {
                speedValue = -100;
            }
        }
        else
        {
            if (speedValue > -100)
            {
                speedValue = (Arith.sub(speedValue, 0.1f));
            }
        }

        setScale(speedValue);

        String speedStr = String.valueOf(speedValue);
        return new String[]{
                speedStr.substring(0, speedStr.indexOf(".")), speedStr.substring(speedStr.indexOf(".") + 1, speedStr.indexOf(".") + 2)
        };
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean handled = true;
        // Back down always closes the panel here, with no enable flag. Other keys, and the Back up
        // event, go to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            closeWindow();
        }
        else
        {
            handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }

    @Override
    public void initWindowParams()
    {
        windowParams = new WindowManager.LayoutParams();
        // FLAG_NOT_TOUCH_MODAL lets touches outside this bottom-centred panel reach the windows
        // behind it.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onHide()
    {
    }


    // 切换按钮的事件
    private void toggleSwitch()
    {
        // Turning on resends the stored speedValue. Turning off sends scale 0 (tick 1000) but
        // keeps speedValue, so the next turn-on restores it.
        if (speedRunning == 0)
        {
            setScale(speedValue);
            switchButton.setBackgroundResource(R.drawable.gamespeed_bt_switch_stop);
            speedRunning = 1;
        }
        else
        {
            setScale(0);
            switchButton.setBackgroundResource(R.drawable.gamespeed_bt_switch_start);
            speedRunning = 0;
        }
    }

    // 加的事件
    private void onAddClicked()
    {
        // Any step also marks the switch as running, because add has already sent the new value.
        displayValues = add();
        valueLeftText.setText(displayValues[0]);
        valueRightText.setText(displayValues[1]);
        switchButton.setBackgroundResource(R.drawable.gamespeed_bt_switch_stop);
        speedRunning = 1;
    }

    // 减的事件
    private void onSubClicked()
    {
        displayValues = decreaseParams();
        valueLeftText.setText(displayValues[0]);
        valueRightText.setText(displayValues[1]);
        switchButton.setBackgroundResource(R.drawable.gamespeed_bt_switch_stop);
        speedRunning = 1;
    }

    // 变速模式切换的事件
    private void toggleParamMode()
    {
        // Only the step size changes; speedValue keeps its value, so fine steps continue from
        // wherever whole steps left it.
        if (paramMode == 0)
        {
            byteParamsBg.setBackgroundResource(R.drawable.gamespeed_bg_params_right);
            byteTipRight.setVisibility(View.VISIBLE);
            byteTipLeft.setVisibility(View.INVISIBLE);
            paramMode = 1;
        }
        else
        {
            byteParamsBg.setBackgroundResource(R.drawable.gamespeed_bg_params_left);
            byteTipLeft.setVisibility(View.VISIBLE);
            byteTipRight.setVisibility(View.INVISIBLE);
            paramMode = 0;
        }
    }
}
