/*
 * Shows two switches for screen recording, HD quality and front camera, plus a fixed save path.
 * Each switch is kept in step with a boolean in the default PrefsStore file. bindViews reads both
 * preferences to choose each switch's on or off image. The shared click listener then flips the
 * stored value and the image together, so the image matches the stored value. The quality
 * preference is inverted: it stores whether quality is normal, so that switch shows on when the
 * value is false.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.Utils.ActionLogger;
import com.xxlib.utils.input.KeyboardUtils;
import com.xxlib.utils.prefs.PrefsStore;

@SuppressLint("InflateParams")
public class ScreenRecordSettingView extends BaseMiddleView {

    private View qualityButton;
    private View cameraButton;
    private TextView savePathView;

    /**
     * Tapping outside the panel returns to view 1000 instead of taking a single back step.
     */
    @Override
    protected void onClickBlank() {
        super.onClickBlank();
        DanMuKuManager.backTo(1000);
    }

    /**
     * Order matters here: bindViews must fill the fields before setClickListeners attaches the
     * listener to them.
     */
    public ScreenRecordSettingView(Context context) {
        super(context, null);
        setActionBarTitle(getStringRes(R.string.setting));
        showBackButton();
        hideRightButtons();
        View view = LayoutInflater.from(context).inflate(R.layout.view_danmuku_screenrecord_setting, null);
        onEmojiHide();
        bindViews(view);
        setClickListeners();
        addContentView(view);
    }

    private void onEmojiHide() {

    }

    private void bindViews(View view) {
        qualityButton = view.findViewById(R.id.video_quality);
        cameraButton = view.findViewById(R.id.front_camera);
        savePathView = (TextView) view.findViewById(R.id.video_save_path);

        savePathView.setText("/sdcard/com.xmodgamesmax/videos");
        // With the defaults, true for normal quality and false for the camera, both switches start
        // off on a fresh install.
        if (PrefsStore.getBoolean("IS_SCREENRECORDER_QUALITY_NORMAL", true, PrefsStore.DEFAULT_FILE)) {
            qualityButton.setBackgroundResource(R.drawable.icon_gamespeed_switch_off);
        } else {
            qualityButton.setBackgroundResource(R.drawable.icon_gamespeed_switch_on);
        }
        if (PrefsStore.getBoolean("IS_SCREENRECORDER_FRONT_CAMERA_OPEN", false, PrefsStore.DEFAULT_FILE)) {
            cameraButton.setBackgroundResource(R.drawable.icon_gamespeed_switch_on);
        } else {
            cameraButton.setBackgroundResource(R.drawable.icon_gamespeed_switch_off);
        }
    }

    private void setClickListeners() {
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each branch reads the stored value, not the current image, and then flips both.
                // An analytics event is logged only when an option is turned on.
                switch (v.getId()) {
                    case R.id.video_quality: {
                        if (PrefsStore.getBoolean("IS_SCREENRECORDER_QUALITY_NORMAL", true, PrefsStore.DEFAULT_FILE)) {
                            qualityButton.setBackgroundResource(R.drawable.icon_gamespeed_switch_on);
                            PrefsStore.putBoolean("IS_SCREENRECORDER_QUALITY_NORMAL", false, PrefsStore.DEFAULT_FILE);
                            ActionLogger.logHdQualityOn(context);
                        } else {
                            qualityButton.setBackgroundResource(R.drawable.icon_gamespeed_switch_off);
                            PrefsStore.putBoolean("IS_SCREENRECORDER_QUALITY_NORMAL", true, PrefsStore.DEFAULT_FILE);
                        }
                        break;
                    }
                    case R.id.front_camera: {
                        if (PrefsStore.getBoolean("IS_SCREENRECORDER_FRONT_CAMERA_OPEN", false, PrefsStore.DEFAULT_FILE)) {
                            cameraButton.setBackgroundResource(R.drawable.icon_gamespeed_switch_off);
                            PrefsStore.putBoolean("IS_SCREENRECORDER_FRONT_CAMERA_OPEN", false, PrefsStore.DEFAULT_FILE);
                        } else {
                            ActionLogger.logFrontCameraOn(context);
                            cameraButton.setBackgroundResource(R.drawable.icon_gamespeed_switch_on);
                            PrefsStore.putBoolean("IS_SCREENRECORDER_FRONT_CAMERA_OPEN", true, PrefsStore.DEFAULT_FILE);
                        }
                        break;
                    }
                }
            }
        };

        // One listener serves both switches and tells them apart by view id.
        qualityButton.setOnClickListener(onClickListener);
        cameraButton.setOnClickListener(onClickListener);
    }

    @Override
    public void onAttach() {
        // Hides any soft keyboard left open by the previous view once this one is attached.
        KeyboardUtils.hideKeyboard(context, this);
    }

    @Override
    public void onDetach() {

    }
}
