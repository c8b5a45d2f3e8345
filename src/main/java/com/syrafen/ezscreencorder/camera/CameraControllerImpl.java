/*
 * Shows the front camera's preview in a small floating window. start finds the first front-facing
 * camera, opens it and sizes a window from the front-camera size setting and the screen
 * orientation. It then adds a SurfaceView whose surface callback starts the preview. stop releases
 * the camera and removes the window, and isActive reports whether the window is up. The handler
 * passed to the constructor is not kept.
 */
package com.syrafen.ezscreencorder.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.syrafen.ezscreencorder.service.RecorderSettings;
import com.syrafen.ezscreencorder.utilities.AppLog;

import java.io.IOException;

/**
 * The front camera's live preview in a small window over the screen.
 */
public class CameraControllerImpl implements CameraController {

    private Context context;
    private WindowManager windowManager;
    private Camera camera;
    private SurfaceView preview;

    public CameraControllerImpl(Context context, WindowManager windowManager, Handler handler) {
        this.context = context;
        this.windowManager = windowManager;
    }

    @Override
    public boolean isActive() {
        return preview != null;
    }

    @Override
    public void start() {
        // A second start while the window is up does nothing, so at most one camera and one window
        // are held.
        if (preview != null) {
            return;
        }
        // -1 marks that no front camera was found. After a match, info keeps that camera's data,
        // which the orientation below uses.
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        // no front camera: nothing is shown
        if (cameraId < 0) {
            return;
        }
        camera = Camera.open(cameraId);
        camera.setDisplayOrientation(displayOrientation(info));

        // the window is 40dp wide per step of pf_cat_front_camera_size, in a 3:4 portrait frame
        // (4:3 in landscape)
        RecorderSettings settings = RecorderSettings.getInstance(context);
        settings.loadPreferences();
        // A size setting of 3 gives 120dp, so the portrait window is 120 by 160 dp.
        int side = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40 * settings.getFrontCameraSize(), context.getResources().getDisplayMetrics());
        boolean portrait = context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(portrait ? side : side * 4 / 3, portrait ? side * 4 / 3 : side,
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;

        preview = new SurfaceView(context);
        // the preview starts once the window's surface exists
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // stop may have released and cleared the camera before the surface arrives, so it
                // is checked here.
                if (camera != null) {
                    try {
                        camera.setPreviewDisplay(holder);
                        camera.startPreview();
                    } catch (IOException e) {
                        AppLog.w("CameraControllerImpl", "cannot show the preview: " + e);
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        windowManager.addView(preview, params);
    }

    // the front camera's image is mirrored, so its turn is counted the other way
    private int displayOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // A sensor at 270 degrees on an unrotated display gives (270 + 0) % 360 = 270, then (360 -
        // 270) % 360 = 90. With the display turned 90 it gives 0.
        return (360 - (info.orientation + degrees) % 360) % 360;
    }

    @Override
    public void stop() {
        if (camera != null) {
            // The preview is stopped before the camera is released, and the field is cleared so a
            // later stop or surface callback skips it.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (preview != null) {
            // Clearing preview makes isActive false and lets start run again.
            windowManager.removeView(preview);
            preview = null;
        }
    }
}
