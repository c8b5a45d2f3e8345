/*
 * Turns overlay button presses into calls on the recorder, countdown timer, snapshot callback,
 * camera controller and background worker, then reports back through the shared Handler. The
 * recording, camera and activity actions post message 7 afterwards, and exit posts message 16. The
 * Context is held weakly, and the recording, settings and file-browser actions do nothing once it
 * has been collected. updatePosition reads the recording, countdown and camera state and asks the
 * view to redraw, so setView must have been called before it.
 */
package com.syrafen.ezscreencorder.floating;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.syrafen.ezscreencorder.activity.SettingActivity;
import com.syrafen.ezscreencorder.camera.CameraController;
import com.syrafen.ezscreencorder.countdown.RecordingTimer;
import com.syrafen.ezscreencorder.filemanager.FileBrowserActivity;
import com.syrafen.ezscreencorder.encoder.Recorder;
import com.syrafen.ezscreencorder.service.BackgroundWorker;
import com.syrafen.ezscreencorder.capture.ScreenCaptureCallback;

import java.lang.ref.WeakReference;

/**
 * <p>
 * Class to handle actions perfomed on the expand button and its
 * buttons(like record, expand, etc)
 */
public class FloatingPresenterImpl implements FloatingPresenter {
    // Expand view, recorder, settings and snapshots
    private FloatingView view;
    private Recorder recorder;
    private RecordingTimer recordingTimer;
    private ScreenCaptureCallback snapshotTaker;
    private final CameraController cameraController;
    /**
     * Held weakly so this presenter does not keep the Context alive; each use fetches it and
     * checks for null.
     */
    private WeakReference<Context> contextRef;
    private Handler handler;
    private BackgroundWorker backgroundWorker;

    public FloatingPresenterImpl(Context context, Handler handler, RecordingTimer recordingTimer,
                                 Recorder recorder, ScreenCaptureCallback snapshotTaker,
                                 CameraController cameraController, BackgroundWorker backgroundWorker) {
        contextRef = new WeakReference<>(context);
        this.recorder = recorder;
        this.snapshotTaker = snapshotTaker;
        this.cameraController = cameraController;
        this.recordingTimer = recordingTimer;
        this.handler = handler;
        this.backgroundWorker = backgroundWorker;
    }

    /**
     * Function to toggle recording
     */
    @Override
    public void toggleRecording() {
        Context context = contextRef.get();
        if (context != null) {
            backgroundWorker.interruptWorker(false);
            // Three cases: while recording it stops; while the countdown is shown it cancels both
            // the timer and the pending recording; otherwise it starts a recording.
            if (recorder.isRecording()) {
                recorder.stopRecording(false);
            } else {
                if (recordingTimer.isShowing()) {
                    recordingTimer.cancel();
                    recorder.cancel();
                } else {
                    recorder.start();
                }
            }
            handler.obtainMessage(7, null).sendToTarget();
        }
    }

    @Override
    public void updatePosition(int x, int y) {
        // The countdown counts as recording here, so the view shows the stop icon before capture
        // begins.
        boolean recordingOrCountdown = recorder.isRecording() || recordingTimer.isShowing();
        boolean cameraActive = cameraController.isActive();
        // The last argument is the recording flag on its own, so the settings, music and exit
        // buttons stay available during the countdown.
        view.show(x, y, recordingOrCountdown, cameraActive, recorder.isRecording());
    }

    /**
     * Function that takes care of other activities
     */
    public void startActivity(Context context, Class activity) {
        Intent intent = new Intent(context, activity);
        // NEW_TASK is required when starting an activity from a non-Activity context, and
        // CLEAR_TASK clears any task already holding that activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    public void setView(FloatingView view) {
        this.view = view;
    }

    @Override
    public void openSettings() {
        Context context = contextRef.get();
        if (context != null) {
            // The camera overlay is stopped before another activity opens.
            if (cameraController.isActive()) {
                cameraController.stop();
            }
            startActivity(context, SettingActivity.class);
            handler.obtainMessage(7, null).sendToTarget();
        }
    }

    @Override
    public void openFileBrowser() {
        Context context = contextRef.get();
        if (context != null) {
            if (cameraController.isActive()) {
                cameraController.stop();
            }
            startActivity(context, FileBrowserActivity.class);
            handler.obtainMessage(7, null).sendToTarget();
        }
    }

    @Override
    public void takeSnapshot() {
        backgroundWorker.interruptWorker(false);
        // The worker is interrupted in every case, but no capture is requested while the countdown
        // is shown.
        if (!recordingTimer.isShowing())
            snapshotTaker.requestCapture();
    }

    @Override
    public void exit() {
        handler.obtainMessage(16, null).sendToTarget();
    }

    @Override
    public void toggleCamera() {
        // Flips the camera overlay on or off based on its current state.
        if (!cameraController.isActive()) {
            cameraController.start();
        } else {
            cameraController.stop();
        }
        handler.obtainMessage(7, null).sendToTarget();
    }

}
