package com.syrafen.ezscreencorder.camera;

import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;

public class CameraControllerImpl implements CameraController {

    public CameraControllerImpl(Context context, WindowManager windowManager, Handler handler) {
    }

    @Override
    public boolean isActive() {
        throw new UnsupportedOperationException("issue 10");
    }

    @Override
    public void start() {
        throw new UnsupportedOperationException("issue 10");
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException("issue 10");
    }
}
