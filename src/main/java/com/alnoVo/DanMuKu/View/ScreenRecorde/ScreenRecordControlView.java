/*
 * Shows a small floating bar over the game with video-list, record, settings and close buttons.
 * Every click is delayed 300 ms, then routed by view id. Recording is gated by OS version, by root
 * (below API 21 only) and by 100 MB of free space. Below API 21 it records through the path
 * provider directly. Otherwise it arms NewScreenRecorderActivity with the one-shot preference and
 * the bitrate and path extras, and registers a callback. startRecording is the common end point:
 * it disables the record button, passes the path provider or the projection recorder to
 * DanMuKuManager.startScreenRecord and hides the bar, while a failed projection brings the bar
 * back instead.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.DanMuKu.Main.FloatBaseView;
import com.alnoVo.Utils.ActionLogger;
import com.xxlib.utils.StorageUtils;
import com.xxlib.utils.log.Logger;
import com.xxlib.utils.common.RootUtils;
import com.xxlib.utils.prefs.PrefsStore;
import com.xxlib.utils.record.ScreenRecorder;
import com.xxlib.utils.record.VideoPathProvider;

public class ScreenRecordControlView extends FloatBaseView implements View.OnClickListener {
    private View mainView;
    private ImageButton videoButton;
    private ImageButton recordStartButton;
    private ImageButton settingButton;
    private ImageButton closeButton;
    private View rootView;

    private Context context;
    /**
     * Source of the output path for both recording routes. It is handed over whole on the root
     * route and as a string extra on the projection route.
     */
    private VideoPathProvider pathProvider;

    /**
     * Same object as windowParams, and null until initWindowParams has run.
     */
    public WindowManager.LayoutParams layoutParams;

    public ScreenRecordControlView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(
                R.layout.float_screen_record_control, this);
        pathProvider = new VideoPathProvider(context);
        rootView = findViewById(R.id.root_view);
        initViews();
    }

    private void initViews() {
        mainView = findViewById(R.id.main_view);
        videoButton = (ImageButton) findViewById(R.id.video);
        recordStartButton = (ImageButton) findViewById(R.id.record_start);
        settingButton = (ImageButton) findViewById(R.id.setting);
        closeButton = (ImageButton) findViewById(R.id.record_close);

        videoButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        recordStartButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);


        // The content stays invisible for the first 250 ms after construction, then appears. The
        // handler is bound to the constructing thread's looper.
        mainView.setVisibility(INVISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mainView.setVisibility(VISIBLE);
            }
        }, 250);

        // 无需处理点击事件，阻塞事件分发即可
        mainView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to do here.
            }
        });
    }

    @Override
    public void onClick(final View view) {
        // The view is captured as final so the delayed task can read its id. An id outside the
        // four cases does nothing.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                switch (view.getId()) {
                    case R.id.video:
                        onVideoClick();
                        break;

                    case R.id.record_start:
                        onRecordStartClick();
                        break;

                    case R.id.setting:
                        onSettingClick();
                        break;

                    case R.id.record_close:
                        onCloseClick();
                        break;
                }
            }
        }, 300);
    }

    private void onVideoClick() {
        ActionLogger.logVideoClick(context, DanMuKuService.gameName);
        DanMuKuManager.showView(1707, null);
    }

    private void onRecordStartClick() {
        ActionLogger.logRecordClick(context, DanMuKuService.gameName);
        // Below API 14 a dialog explains the version limit and nothing else happens.
        if (!isAndroidSupported()) {
            DanMuKuManager.showDialog("", context.getString(R.string.record_support_version),
                    "", context.getString(R.string.ok), null,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 无需处理
                        }
                    },
                    true, false, false, false);
            return;
        }

        long start = System.currentTimeMillis();
        // Because of short-circuiting, the root check runs only below API 21, and the storage
        // check runs only when that passes, so at most one dialog appears. For example, an
        // unrooted API 19 device gets the root dialog and no storage check.
        if ((Build.VERSION.SDK_INT >= 21 || checkRoot()) && checkStorage()) {
            Logger.debug("ScreenRecordControlView", "check time:" + (System.currentTimeMillis() - start));
            if (Build.VERSION.SDK_INT < 21) {
                startRecording(pathProvider);
            } else {
                int bitRate;
                // Normal quality, the default when unset, is 1,000,000 bits per second, and the
                // other setting is 2,000,000. Either value replaces the activity's own default.
                if (PrefsStore.getBoolean("IS_SCREENRECORDER_QUALITY_NORMAL", true, PrefsStore.DEFAULT_FILE)) {
                    bitRate = 1 * 1000 * 1000;
                } else {
                    bitRate = 2 * 1000 * 1000;
                }
                // Set before startActivity so the activity's onCreate finds it. The activity
                // clears it again.
                PrefsStore.putBoolean("IS_SCREEN_RECORD_5_0", true,
                        PrefsStore.DEFAULT_FILE);

                Intent intent = new Intent(context,
                        NewScreenRecorderActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("VEDIO_BITRATE", bitRate);
                bundle.putString("VEDIO_PATH", pathProvider.getPath());
                intent.putExtras(bundle);
                // FLAG_ACTIVITY_NEW_TASK is required whenever the context is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(intent);
                // The callback is stored in the activity's static field, which is read only once
                // the consent result arrives.
                NewScreenRecorderActivity.setListener(new NewScreenRecorderActivity.ScreenRecordCallback() {
                    @Override
                    public void onRecorderReady(ScreenRecorder recorder) {
                        startRecording(recorder);
                    }

                    @Override
                    public void onRecordFailed() {
                        Toast.makeText(context, "No Permission", Toast.LENGTH_LONG)
                                .show();
                        // Brings the bar back by making the root visible and reapplying the saved
                        // window params.
                        rootView.setVisibility(VISIBLE);
                        restoreLayoutParams();
                    }
                });
            }
        }
    }

    private void startRecording(Object data) {
        // data is a VideoPathProvider on the root route or the prepared ScreenRecorder on the
        // projection route. Nothing in this class makes the record button clickable again.
        recordStartButton.setClickable(false);
        DanMuKuManager.startScreenRecord(context, data);
        DanMuKuManager.hideFloatView();
    }

    private void onSettingClick() {
        ActionLogger.logSettingClick(context, DanMuKuService.gameName);
        DanMuKuManager.showView(1704, null);
    }

    private void onCloseClick() {
        DanMuKuManager.hideFloatView();
    }


    private boolean isAndroidSupported() {
        return Build.VERSION.SDK_INT >= 14;
    }

    private boolean checkRoot() {
        if (!RootUtils.isRooted()) {
            DanMuKuManager.showDialog("", context.getString(R.string.device_not_root),
                    "", context.getString(R.string.ok), null,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 无需处理
                        }
                    },
                    true, false, false, false);
            return false;
        }

        return true;
    }

    private boolean checkStorage() {
        // 100L * 1024 * 1024 is 104,857,600 bytes.
        if (!StorageUtils.hasEnoughSpace(100L * 1024 * 1024)) {
            DanMuKuManager.showDialog(context.getString(R.string.device_storage_not_enough_title),
                    context.getString(R.string.device_storage_not_enough), "", context.getString(R.string.ok), null,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    },
                    true, false, true, false);
            return false;
        }
        return true;
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's down event is consumed and hides the bar. The matching up event and
        // all other keys go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            DanMuKuManager.hideFloatView();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void initWindowParams() {
        // FLAG_NOT_TOUCH_MODAL lets touches outside the bar reach windows behind it, and leaving
        // out FLAG_NOT_FOCUSABLE lets the bar take focus and so receive the back key. Sizes are in
        // dp scaled by density: at density 3 the window is 750 by 210 px and sits 129 px below the
        // top.
        windowParams = new WindowManager.LayoutParams();
        fullScreen = false;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        windowParams.width = (int) (250 * DanMuKuManager.density);
        windowParams.height = (int) (70 * DanMuKuManager.density);
        windowParams.y = (int) (43 * DanMuKuManager.density);
        // Kept so restoreLayoutParams can reapply these params after a failed recording.
        layoutParams = windowParams;
    }

    private void restoreLayoutParams() {
        // Does nothing if initWindowParams has not run yet.
        if (layoutParams != null) {
            DanMuKuManager.updateLayoutParams(this, layoutParams);
        }
    }
}
