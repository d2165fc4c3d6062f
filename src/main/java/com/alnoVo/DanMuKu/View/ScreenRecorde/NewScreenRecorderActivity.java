/*
 * Runs as a brief full-screen activity with an empty layout. onCreate goes on only when the
 * one-shot IS_SCREEN_RECORD_5_0 preference is set, clears it, reads the bitrate and path extras,
 * and asks for capture consent with request code 1, after an optional CAMERA request.
 * onActivityResult then either hands one screenshot to DanMuKuManager or builds a ScreenRecorder
 * at a scaled size and passes it to the static ScreenRecordCallback. The callback and the recorder
 * live in statics that setListener fills and reset clears. Every onActivityResult path finishes
 * and relaunches the game package.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.Main.DanMuKuManager;
import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.alnoVo.Utils.AppLauncher;
import com.alnoVo.View.xxApplication;
import com.xxlib.utils.ToastUtils;
import com.xxlib.utils.log.Logger;
import com.xxlib.utils.prefs.PrefsStore;
import com.xxlib.utils.record.ScreenCapture;
import com.xxlib.utils.record.ScreenRecorder;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Asks for screen-capture permission and builds the projection recorder, or (extra SCREENSHOT)
 * takes one screenshot. Every path ends by finishing and relaunching the game package.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NewScreenRecorderActivity extends Activity {
    private static final String TAG = "NewScreenRecorderActivity";

    /**
     * Read only in onActivityResult. When it is null there, a recording attempt fails with a
     * toast, while a screenshot does not need it.
     */
    private static ScreenRecordCallback listener;
    private MediaProjectionManager projectionManager;
    /**
     * Default only. onCreate replaces it with the VEDIO_BITRATE extra, where a missing key reads
     * as 0.
     */
    private int bitrate = 6000000;
    private int screenWidth;
    private int screenHeight;
    private String videoPath = "";
    /**
     * Public static so other classes can reach the live recorder after this activity finishes. A
     * failed prepare and reset both set it back to null.
     */
    public static ScreenRecorder recorder;

    private String outputPath = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.view_null);
        Logger.debug(TAG, "onCreate Process:" + android.os.Process.myPid());
        // The flag is a one-shot ticket that the caller sets just before launch. Clearing it first
        // means any later launch without a fresh set finishes at once.
        if (PrefsStore.getBoolean("IS_SCREEN_RECORD_5_0", false,PrefsStore.DEFAULT_FILE)) {
            PrefsStore.putBoolean("IS_SCREEN_RECORD_5_0", false,PrefsStore.DEFAULT_FILE);
            bitrate = getIntent().getExtras().getInt("VEDIO_BITRATE");
            videoPath = getIntent().getExtras().getString("VEDIO_PATH");
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // With the front camera switch on, a recording first asks for CAMERA; the consent follows either way.
            if (Build.VERSION.SDK_INT >= 23 && !getIntent().getBooleanExtra("SCREENSHOT", false)
                    && PrefsStore.getBoolean("IS_SCREENRECORDER_FRONT_CAMERA_OPEN", false, PrefsStore.DEFAULT_FILE)
                    && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
            } else {
                startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
            }
        } else {
            Logger.debug(TAG, "IS_SCREEN_RECORD_5_0 false, not to record video, finish activity");
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not read, so a denied camera permission does not stop the
        // recording request.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // The screenshot path skips both the listener check and the extras check.
            if (getIntent().getBooleanExtra("SCREENSHOT", false)) {
                captureScreen(resultCode, data);
                finish();
                AppLauncher.startGame(DanMuKuService.gamePackage,this);
                return;
            }
            if (listener == null) {
                ToastUtils.show(this, R.string.float_record_failed);
                finish();
                AppLauncher.startGame(DanMuKuService.gamePackage,this);
                return;
            }

            if (getIntent().hasExtra("VEDIO_BITRATE") && getIntent().hasExtra("VEDIO_PATH")) {
                // The service goes to the foreground only on granted consent, and before
                // getMediaProjection is called, the order newer Android releases ask for when a
                // projection is created.
                if (resultCode == RESULT_OK && DanMuKuService.instance != null) {
                    DanMuKuService.instance.startRecordForeground();
                }
                MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
                // A null projection, for example after refused consent, reports failure and
                // returns early.
                if (projection != null) {
                    measureScreen();
                    // The shorter side becomes 720, the longer one is scaled and rounded down to a multiple of 4
                    int width, height;
                    // For example, a 2246x1080 landscape screen takes the else branch:
                    // 2246*720/1080 = 1497 by integer division, rounded down to 1496, giving
                    // 1496x720. A square screen also goes to the else branch.
                    if (screenWidth < screenHeight) {
                        int videoWidth = 720;
                        int videoHeight = screenHeight * videoWidth / screenWidth;
                        width = videoWidth;
                        height = videoHeight - (videoHeight % 4);
                    } else {
                        int videoHeight = 720;
                        int videoWidth = screenWidth * videoHeight / screenHeight;
                        width = videoWidth - (videoWidth % 4);
                        height = videoHeight;
                    }

                    outputPath = videoPath;

                    File outputFile = new File(outputPath);
                    // Any earlier file at the same path is removed so the recorder starts from an
                    // empty file.
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }

                    int bitrateValue = bitrate;
                    Logger.debug(TAG, "width= " + width + " height=" + height + " bitrate=" + bitrateValue);
                    recorder = new ScreenRecorder(outputFile.getAbsolutePath(), width, height, bitrateValue, 1, projection,this);
                    boolean prepareRec = recorder.prepare();
                    Logger.debug(TAG,"prepareRec " + prepareRec);
                    // On success the recording is already running when the callback receives the
                    // recorder.
                    if (prepareRec) {
                        recorder.start();
                        listener.onRecorderReady(recorder);
                    } else {
                        // prepare released the projection; the static lets go of the failed recorder.
                        recorder = null;
                        DanMuKuService.instance.stopForeground(true);
                        listener.onRecordFailed();
                    }
                } else {
                    listener.onRecordFailed();
                    finish();
                    AppLauncher.startGame(DanMuKuService.gamePackage,this);
                    return;
                }
            } else {
                // Reached when the launch intent lacks either extra, so the failure is reported
                // without creating a projection.
                listener.onRecordFailed();
                finish();
                AppLauncher.startGame(DanMuKuService.gamePackage,this);
                return;
            }
        }
        // Reached after a recorder was prepared or failed to prepare, and for any other request
        // code.
        finish();
        AppLauncher.startGame(DanMuKuService.gamePackage,this);
    }

    /** One picture of the whole screen, handed to DanMuKuManager.onScreenshot (null when there is none). */
    private void captureScreen(int resultCode, Intent data) {
        if (resultCode == RESULT_OK && DanMuKuService.instance != null) {
            DanMuKuService.instance.startRecordForeground();
        }
        MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
        if (projection == null) {
            DanMuKuManager.onScreenshot(null);
            return;
        }
        measureScreen();
        // Captures at the full real pixel size and the display density.
        // DanMuKuManager.onScreenshot is passed as the result callback.
        ScreenCapture.capture(projection, screenWidth, screenHeight, getResources().getDisplayMetrics().densityDpi,
                DanMuKuManager::onScreenshot);
    }

    private void measureScreen() {
        Display display = ((WindowManager) xxApplication.appContext.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();// 获得屏幕宽高
        DisplayMetrics dm = new DisplayMetrics();

        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics",
                    DisplayMetrics.class);
            method.invoke(display, dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            Logger.debug(TAG, "dm.widthPixels:" + screenWidth);
            Logger.debug(TAG, "dm.heightPixels:" + screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
            screenWidth = (int) xxApplication.screenWidth;
            screenHeight = (int) xxApplication.screenHeight;
        }
    }

    public static void reset() {
        // Clears both statics. The finish view calls this after stopping a projection recording.
        recorder = null;
        listener = null;
    }

    public static void setListener(ScreenRecordCallback callback) {
        listener = callback;
    }

    public interface ScreenRecordCallback {
        void onRecordFailed();

        void onRecorderReady(ScreenRecorder recorder);
    }
}
