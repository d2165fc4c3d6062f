/*
 * open is the only way to build this view. It checks the CAMERA permission, takes the first front
 * camera that opens and hands it to the private constructor, which keeps it for the view's life.
 * The SurfaceView callbacks bind the preview when the surface gets a size and stop it when the
 * surface goes. onHide finally releases the camera.
 */
package com.alnoVo.DanMuKu.View.ScreenRecorde;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.alnoVo.DanMuKu.Main.FloatBaseView;
import com.xxlib.utils.log.Logger;

import java.io.IOException;

/**
 * Small floating window with the front camera's preview, shown over the game while a recording
 * runs, so that the recording holds it.
 */
public class CameraPreviewView extends FloatBaseView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreviewView";
    /**
     * Opened in open and released only in onHide. After onHide this view cannot preview again.
     */
    private final Camera camera;

    /** The preview of the front camera, or null without a front camera or the CAMERA permission. */
    public static CameraPreviewView open(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    // A camera that fails to open is logged, and the loop moves on to the next
                    // front camera. If none opens, the result is null.
                    return new CameraPreviewView(context, Camera.open(i), info.orientation);
                } catch (RuntimeException e) {
                    Logger.error(TAG, e);
                }
            }
        }
        return null;
    }

    private CameraPreviewView(Context context, Camera camera, int orientation) {
        super(context);
        this.camera = camera;
        focusable = false;
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Corrects for the front sensor's angle against the screen's rotation. Sensor 270 at
        // rotation 1 (90 degrees) gives (270+90)%360 = 0, then (360-0)%360 = 0. At rotation 0 it
        // gives (360-270)%360 = 90.
        camera.setDisplayOrientation((360 - (orientation + rotation * 90) % 360) % 360);
        SurfaceView surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        addView(surface);
    }

    @Override
    public void initWindowParams() {
        windowParams = new WindowManager.LayoutParams();
        // FLAG_NOT_TOUCH_MODAL lets touches outside this small window reach the windows below it.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        float density = getResources().getDisplayMetrics().density;
        // 90 by 120 dp, so at density 2 the window is 180 by 240 pixels.
        windowParams.width = (int) (90 * density);
        windowParams.height = (int) (120 * density);
    }

    /** The window is gone: the camera goes back to the system. */
    @Override
    public void onHide() {
        camera.stopPreview();
        camera.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            camera.setPreviewDisplay(holder);
            // The preview starts here rather than in surfaceCreated because the surface has a size
            // only now. Each later size change binds and starts it again.
            camera.startPreview();
        } catch (IOException e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only stops the preview. The camera stays open so that a new surface can restart it,
        // until onHide releases it.
        camera.stopPreview();
    }
}
