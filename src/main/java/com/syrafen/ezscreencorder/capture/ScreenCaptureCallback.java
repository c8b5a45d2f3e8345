package com.syrafen.ezscreencorder.capture;

import android.os.HandlerThread;

/**
 * Takes a screenshot: requestCapture() asks for one, capture() takes it on the given thread and
 * notifies that thread object when done, release() lets go of what the capture held.
 */
public interface ScreenCaptureCallback {

    void requestCapture();

    /**
     * The thread must already be running: its looper receives the image, and it quits afterwards.
     */
    void capture(HandlerThread thread);

    void release();
}
