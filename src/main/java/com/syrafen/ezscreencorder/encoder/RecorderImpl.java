/*
 * Drives one screen recording over a MediaProjection. start() either opens GrantPermissionActivity
 * to obtain projection permission, or names a timestamped MP4, starts shake detection and starts a
 * ScreenRecorder. Recording ends through stopRecording() or a shake. The ScreenRecorder reports
 * back through the RecordCallback methods, each of which stops the shake detector and the
 * projection, posts message 203 with an outcome code to ScreenService and clears the recorder.
 */
package com.syrafen.ezscreencorder.encoder;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Message;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrafen.ezscreencorder.activity.GrantPermissionActivity;
import com.syrafen.ezscreencorder.model.OutputFile;
import com.syrafen.ezscreencorder.service.ProjectionSource;
import com.syrafen.ezscreencorder.service.RecorderSettings;
import com.syrafen.ezscreencorder.service.ScreenService;
import com.syrafen.ezscreencorder.utilities.AppLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RecorderImpl implements Recorder, RecordCallback, com.squareup.seismic.ShakeDetector.Listener {

    /**
     * Supplies the MediaProjection and stops it when recording ends or is cancelled.
     */
    private final ProjectionSource controller;

    /**
     * Non-null while a recording is active; isRecording() reads it and every completion callback
     * sets it back to null.
     */
    private ScreenRecorder recorder;
    private MediaMuxer muxer;
    /**
     * Read only when start() builds a new ScreenRecorder, so changes do not affect one that is
     * already running.
     */
    private volatile int width;
    private volatile int height;

    private OutputFile currentFile;
    /**
     * A weak reference keeps this object from holding the Context alive; start() and hearShake() do
     * nothing once it is gone.
     */
    private WeakReference<Context> contextRef;
    private RecorderSettings settings;
    private com.squareup.seismic.ShakeDetector shakeDetector;
    private SensorManager sensorManager;
    private FirebaseAnalytics analytics;

    public RecorderImpl(Context context, ProjectionSource controller){
        this.contextRef = new WeakReference<>(context);
        this.shakeDetector = new com.squareup.seismic.ShakeDetector(this);
        this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        this.shakeDetector.setSensitivity(13);
        this.settings = RecorderSettings.getInstance(context);
        this.analytics = FirebaseAnalytics.getInstance(context);
        this.controller = controller;
    }

    /**
     * Without a projection, this starts the permission activity with goal RECORD as a new task
     * that clears the old one, and records nothing. Otherwise it creates the output file, builds
     * or reuses a recorder, starts it and posts message 204.
     */
    @Override
    public void start(){
        Context context = contextRef.get();

        if(context == null){
            return;
        }
        if(!controller.hasProjection()) {
            Intent intent = new Intent(context, GrantPermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("goal", "RECORD");
            context.startActivity(intent);
        }else {
            final Date currentTime = Calendar.getInstance().getTime();
            // Names follow yyyyMMdd-HHmmss with 24-hour time, so two starts within the same second
            // get the same name.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
            String stringDate = formatter.format(currentTime);

            shakeDetector.start(sensorManager);

            // onReady posts message 102 with the path to ScreenService, and onOpenFileBrowser
            // posts 101.
            currentFile = new OutputFile(
                    "record-" + stringDate + ".mp4",
                    RecorderSettings.getInstance(context).getDirectoryList(),
                    new OutputFile.OutputFileListener() {
                        @Override
                        public void onReady(String path) {
                            Message message = new Message();
                            message.what = 102;
                            message.obj = path;
                            ScreenService.serviceHandler.sendMessage(message);
                        }
                        @Override
                        public void onOpenFileBrowser() {
                            Message message = new Message();
                            message.what = 101;
                            ScreenService.serviceHandler.sendMessage(message);
                        }
                    }
            );

            try {
                // Constructing the MediaMuxer opens the file at this path; an IOException is only
                // printed and start() continues.
                muxer = new MediaMuxer(currentFile.getPath(),
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // Nothing writes through this muxer (ScreenRecorder opens its own), so it is
                // released at once.
                muxer.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            AppLog.logDebug("RecordDelegate", "get path" + currentFile.getPath());

            // A recorder that already exists is started again unchanged; otherwise a new one is
            // built with the current size and settings, with this object as its callback.
            if(!isRecording()) {
                MediaProjection projection = controller.getProjection();

                // Returning here leaves the shake detector running and currentFile set.
                if(projection == null){
                    return;
                }

                recorder = new ScreenRecorder(width, height, settings.getBitrate(), settings.getFrameRate(),
                        1, settings.isCustomAudioEnabled(), projection, currentFile.getPath(), analytics, this, context);
            }

            recorder.start();
            notifyRecordingStarted();
        }
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Stops shake detection and passes isReset to ScreenRecorder.requestStop(); expects start() to
     * have created a recorder.
     */
    @Override
    public void stopRecording(boolean isReset) {
        shakeDetector.stop();
        recorder.requestStop(isReset);
    }

    /**
     * Stops only the projection; the recorder field is left as it is.
     */
    @Override
    public void cancel() {
        controller.stop();
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Message 203 carries 0 when success is true and 1 when it is false.
     */
    @Override
    public void onCompleted(boolean success) {
        shakeDetector.stop();
        controller.stop();

        final Message msg = ScreenService.serviceHandler.obtainMessage(203, null);
        if(success){
            msg.obj = 0;
        }else{
            msg.obj = 1;
        }
        msg.sendToTarget();
        recorder = null;
    }

    @Override
    public boolean isRecording() {
        return recorder != null;
    }

    @Override
    public OutputFile getCurrentFile() {
        return currentFile;
    }

    /**
     * The swapped size takes effect when start() next builds a ScreenRecorder.
     */
    @Override
    public void swapDimensions() {
        int switchValue = width;
        width = height;
        height = switchValue;
    }

    // Called by the shake detector; stops recording when shake-to-stop is enabled
    @Override
    public void hearShake() {
        Context context = contextRef.get();
        if(context == null){
            return;
        }
        if(RecorderSettings.getInstance(context).isShakeToStopEnabled()){
            stopRecording(false);
        }
    }

    /**
     * Same teardown as onCompleted(), with outcome code 3.
     */
    @Override
    public void onStorageFull() {
        shakeDetector.stop();
        controller.stop();

        final Message msg = ScreenService.serviceHandler.obtainMessage(203, null);
        msg.obj = 3;
        msg.sendToTarget();
        recorder = null;
    }

    /**
     * Same teardown as onCompleted(), with outcome code 2.
     */
    @Override
    public void onError() {
        shakeDetector.stop();
        controller.stop();

        final Message msg = ScreenService.serviceHandler.obtainMessage(203, null);
        msg.obj = 2;
        msg.sendToTarget();
        recorder = null;
    }

    /**
     * Posts message 204 to ScreenService, with 204 also as its obj.
     */
    public void notifyRecordingStarted(){
        final Message msg = ScreenService.serviceHandler.obtainMessage(204, null);
        msg.obj = 204;
        msg.sendToTarget();
    }
}
