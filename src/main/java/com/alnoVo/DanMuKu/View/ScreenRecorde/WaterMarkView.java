/*
 * Shows a watermark overlay window at the bottom centre of the screen, sized to its content. The
 * layout is inflated without a parent and added to this view, and an empty click listener on its
 * main view makes taps on the watermark stop there.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.FloatBaseView;

@SuppressLint("InflateParams")
public class WaterMarkView extends FloatBaseView {

    public WaterMarkView(Context context, Object data) {
        super(context, data);
        View watermarkview = LayoutInflater.from(context).inflate(
                R.layout.float_view_water_mark, null);
        addView(watermarkview);

        View mainView = watermarkview.findViewById(R.id.main_view);
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void initWindowParams() {
        // Not focusable and not touch modal, so the watermark takes no keys and touches beside it
        // pass to the app below.
        windowParams = new WindowManager.LayoutParams();
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }
}
