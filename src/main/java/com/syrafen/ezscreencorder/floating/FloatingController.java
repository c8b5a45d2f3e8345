/*
 * Builds the floating overlay's presenter and window view and gives callers a small facade over
 * the view. The presenter is created first because the view's constructor registers itself with
 * it, so both are wired before any call. hide detaches the overlay windows, updatePosition hands a
 * drag position to the view, which passes it on to the presenter for redrawing, and isShowing
 * reports whether overlay windows are attached.
 */
package com.syrafen.ezscreencorder.floating;

import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;

import com.syrafen.ezscreencorder.camera.CameraControllerImpl;
import com.syrafen.ezscreencorder.countdown.RecordingTimer;
import com.syrafen.ezscreencorder.encoder.Recorder;
import com.syrafen.ezscreencorder.service.BackgroundWorker;
import com.syrafen.ezscreencorder.capture.ScreenCaptureCallback;

/**
 * Expand Controller class that is responsible for
 * intervening between view and presenter
 */

public class FloatingController {

    private FloatingView view;
    private FloatingPresenter presenter;


    public FloatingController(Context context, Handler handler, WindowManager windowManager,
                              RecordingTimer recordingTimer, CameraControllerImpl cameraController,
                              ScreenCaptureCallback snapshotTaker, Recorder recorder, BackgroundWorker backgroundWorker) {
        presenter = new FloatingPresenterImpl(context, handler, recordingTimer, recorder, snapshotTaker, cameraController, backgroundWorker);
        view = new FloatingWindowView(context, presenter, windowManager);
    }


    public void hide() {
        view.removeViews();
    }

    public void updatePosition(int x, int y) {
        view.updatePosition(x, y);
    }

    public boolean isShowing() {
        return view.isShowing();
    }

}
