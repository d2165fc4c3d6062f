/*
 * Inflates a processing layout, sets blank-click type 5, and at once tells the recorder described
 * by the RecordInfo argument to stop. That is the projection recorder (after which the activity's
 * statics are reset) or the root recorder. Completion and failure both come back through the
 * handler, which hides the loading layout and 20 ms later runs sendStopRecord.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.FloatBaseView;
import com.alnoVo.DanMuKu.Main.FloatDialogParams;
import com.alnoVo.DanMuKu.Main.model.ShareViewParams;
import com.xxlib.utils.record.RecordCallback;

/**
 * Full-screen overlay shown while the recorder stops. Once stopping completes or throws, it sends
 * command 1705 with the video path.
 */
public class ScreenRecordFinishView extends FloatBaseView {
    /**
     * 1: stop callback arrived. 2: stopping threw. 3: send the stop command. A callback with an
     * empty path posts 4, which sends it too (the share page then finds no file).
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (TextUtils.isEmpty(recordInfo.video.path)) {
                        loadingLayout.setVisibility(View.INVISIBLE);
                        handler.sendEmptyMessageDelayed(4, 20);
                    } else {
                        loadingLayout.setVisibility(View.INVISIBLE);
                        handler.sendEmptyMessageDelayed(3, 20);
                    }
                    break;
                case 2:
                    loadingLayout.setVisibility(View.INVISIBLE);
                    handler.sendEmptyMessageDelayed(3, 20);
                    break;

                case 3:
                case 4:
                    sendStopRecord();
                    break;
            }
        }
    };
    FloatDialogParams.RecordInfo recordInfo;
    private View loadingLayout;

    public ScreenRecordFinishView(Context context, Object data) {
        super(context);
        this.context = context;
        // Cast without a check, so data must be a FloatDialogParams.RecordInfo.
        recordInfo = (FloatDialogParams.RecordInfo) data;

        LayoutInflater.from(context).inflate(
                R.layout.view_danmuku_screenrecord_finish_processing, this);
        this.loadingLayout = findViewById(R.id.loading_layout);
        this.setClickBlankType(5);
        this.startProcessing();
    }

    private void sendStopRecord() {
        ShareViewParams recordStopArgs = new ShareViewParams();
        recordStopArgs.path = recordInfo.video.path;
        recordStopArgs.state = ShareViewParams.State.STOP_RECORD;
        DanMuKuManager.showView(1705, recordStopArgs);
    }

    private void startProcessing() {
        try {
            RecordCallback callback = new RecordCallback() {
                @Override
                public void onRecordFinished() {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            };

            // useProjection picks which recorder is stopped. reset runs only when the projection
            // stopRecord call returns without throwing.
            if (recordInfo.useProjection) {
                recordInfo.projectionRecorder.stopRecord(callback);
                NewScreenRecorderActivity.reset();
            } else {
                recordInfo.rootRecorder.stopRecord(callback);
            }

        } catch (Exception e) {
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void initWindowParams() {
        windowParams = new WindowManager.LayoutParams();
        // Covers the whole screen but is not focusable, so it never takes key input.
        fullScreen = true;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.CENTER;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    }
}
