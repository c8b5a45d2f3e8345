package com.syrafen.ezscreencorder.camera;

import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;

public class CameraControllerImpl implements CameraController {

    // true once start() has shown the overlay
    private boolean active;

    public CameraControllerImpl(Context context, WindowManager windowManager, Handler handler) {
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void start() {
        throw new UnsupportedOperationException("issue 10");
    }

    @Override
    public void stop() {
        // nothing to stop before start()
        if (!active) {
            return;
        }
        throw new UnsupportedOperationException("issue 10");
    }
}
