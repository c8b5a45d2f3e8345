package com.syrafen.ezscreencorder.capture;

import android.content.Context;
import android.os.HandlerThread;

import com.syrafen.ezscreencorder.service.ProjectionSource;
import com.syrafen.ezscreencorder.service.RecorderSettings;

public class ScreenCaptureController implements ScreenCaptureCallback {

    public ScreenCaptureController(Context context, ProjectionSource projectionSource, RecorderSettings settings) {
    }

    @Override
    public void requestCapture() {
        throw new UnsupportedOperationException("issue 9");
    }

    @Override
    public void capture(HandlerThread thread) {
        throw new UnsupportedOperationException("issue 9");
    }

    @Override
    public void release() {
        throw new UnsupportedOperationException("issue 9");
    }
}
