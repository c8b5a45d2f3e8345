/*
 * Long-running service that owns the floating bubble and its dim and screenshot-flash overlays. It
 * builds the recorder, projection holder, screenshot controller, camera overlay, countdown timer,
 * menu coordinator and thumbnail worker in onCreate. Commands arrive as intent actions in
 * onStartCommand, and as numbered messages to the static ServiceHandler, which also receives
 * messages from the helpers. Bubble state goes through updateFloatView (0 disabled, 1 recording, 2
 * hidden, 3 normal, 6 removed); for the overlays, 4 shows them and any other value removes them.
 * shutdownService tears everything down, and missing overlay permission skips all view setup.
 */
package com.syrafen.ezscreencorder.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.activity.GrantPermissionActivity;
import com.syrafen.ezscreencorder.activity.MissingPermissionActivity;
import com.syrafen.ezscreencorder.capture.ScreenCaptureCallback;
import com.syrafen.ezscreencorder.capture.ScreenCaptureController;
import com.syrafen.ezscreencorder.countdown.RecordingTimer;
import com.syrafen.ezscreencorder.filemanager.FileBrowserActivity;
import com.syrafen.ezscreencorder.floating.FloatingController;
import com.syrafen.ezscreencorder.camera.CameraControllerImpl;
import com.syrafen.ezscreencorder.encoder.Recorder;
import com.syrafen.ezscreencorder.encoder.RecorderImpl;
import com.syrafen.ezscreencorder.ui.ServiceTipManager;
import com.syrafen.ezscreencorder.ui.SubViewTimer;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.CoordinatePair;
import com.syrafen.ezscreencorder.utilities.ServiceTipDispatcher;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

import java.lang.ref.WeakReference;

// The main (and one of the only few entry points) service of this application
// handles recording, screen carpturing and all the floating views with user interactive contents
public class ScreenService extends Service {

    private final static String LOG_TAG = "Screen Service";
    public static String appTitle = "Ez ScreenCorder";
    /**
     * Static and replaced on every onCreate; it holds only a weak reference, so queued messages do
     * not keep a destroyed service alive.
     */
    public static ServiceHandler serviceHandler;
    private WindowManager wm;
    private Recorder recorder;
    private MediaProjectionControllerImpl projectionHolder;
    private ImageView floatView;
    private FrameLayout dimOverlay, screenshotOverlay;
    private ScreenCaptureCallback screenshotController;
    private CameraControllerImpl cameraOverlay;
    private WindowManager.LayoutParams floatParams;
    private FloatingController recordingCoordinator;
    private RecordingTimer recordingTimer;
    private BackgroundWorker backgroundWorker;
    private SubViewTimer menuCloseTimer;
    private NotificationHelper notificationHelper;
    private ServiceTipManager headUpNotifier;
    /**
     * Projection grant taken from the "token" extra of a record or screenshot intent.
     */
    private Intent tokenIntent;
    /**
     * Pixel size of the square bubble, set by computeFloatSize; also used as the bubble's starting
     * x and y.
     */
    private int floatWidth, floatHeight;
    private FirebaseAnalytics analytics;
    private RecorderSettings settings;
    /**
     * Set by checkOverlayPermission and read by onStartCommand to stop at once.
     */
    private boolean overlayPermissionMissing = false;

    // create layered frame layouts
    public void createOverlays() {
        // Created only when overlay permission is granted; toggleDimOverlay and
        // toggleScreenshotOverlay attach and detach these.
        dimOverlay = new FrameLayout(this);
        screenshotOverlay = new FrameLayout(this);
    }

    // setup floating view after the setting changes
    public void updateFloatView(int viewState) {
        switch (viewState) {
            // right when screenshot or recording is processing, lock the menu bubble
            // to prevent unwanted click, will be recovered to working status ( 1 and 3) asynchronously
            case 0:
                // Grey tint while the menu is open or work is in progress.
                floatView.setColorFilter(Color.argb(200, 100, 100, 99));//grey,disabled
                break;
            // disappear when recording (optional) and apply transparency
            case 1:
                floatView.clearColorFilter();//revert color
                if (settings.isHideBubbleMenuDuringRecord()) {
                    // Near-zero alpha rather than removal keeps the view attached to the window
                    // manager, so later states can restore it with updateViewLayout.
                    floatView.setAlpha(0.0001f);//make it disappear
                } else {
                    floatView.setAlpha(0.5f);
                }
                break;
            // totally hide view
            case 2:
                floatView.clearColorFilter();//revert color
                floatView.setAlpha(0.0001f);//make it disappear
                break;
            // full working status
            case 3:
                // Reapplies the size, so a size recomputed by refreshLayout (for example after a
                // scale change) takes effect here.
                floatParams.width = floatWidth;//keep orig width
                floatParams.height = floatHeight;//keep orig height
                floatView.setAlpha(1f);//fully opaque
                floatView.clearColorFilter();//revert color
                break;
            // destroy
            case 6:
                // WindowManager.removeView throws IllegalArgumentException for a view that is not
                // attached, hence the guard.
                if (floatView.getParent() != null) {
                    wm.removeView(floatView);
                }
                // Returns rather than breaking, because the layout update below applies only to an
                // attached view.
                return;
            default:
                break;
        }
        // updateViewLayout also requires an attached view; this skips the update when the bubble
        // was never added.
        if (floatView.getParent() != null && floatParams != null && wm != null) {
            wm.updateViewLayout(floatView, floatParams);
        }
    }

    /**
     * Action 0 is a tap: it opens the menu at the bubble position through message 14 with the
     * auto-close timer running, or, if the menu is showing, cancels the timer and closes it
     * through message 15. Any other action does nothing.
     */
    public void onFloatAction(int x, int y, int action) {
        switch (action) {
            case 0:
                if (!recordingCoordinator.isShowing()) {
                    menuCloseTimer.startTimer();
                    Message msg = serviceHandler.obtainMessage(14);
                    msg.obj = new CoordinatePair(x, y);
                    serviceHandler.sendMessage(msg);
                } else {
                    menuCloseTimer.cancelTimer();
                    serviceHandler.sendMessage(serviceHandler.obtainMessage(15));
                }
        }
    }

    // draw the bubble menu on top of canvas
    public void createFloatView() {
        // init image view
        floatView = new ImageView(this);
        floatView.setImageResource(R.drawable.camera);
        // layout parameters, enable transparent
        floatParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // set origin to top-left
        floatParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Starts one bubble size away from the top-left corner: at scale 1.0 and density 2.0, 75
        // dp gives 150 px for both x and y.
        floatParams.x = floatWidth;
        floatParams.y = floatHeight;
        floatParams.width = floatWidth;
        floatParams.height = floatHeight;
        // add to windows
        wm.addView(floatView, floatParams);

        floatView.setOnTouchListener(new View.OnTouchListener() {

            private int startX;
            private int startY;
            private float fingerDownX;
            private float fingerDownY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        AppLog.d(LOG_TAG, "Float window: ACTION_DOWN");
                        // Window position and raw screen coordinates are captured at touch-down;
                        // raw coordinates are used because the view itself moves during the drag.
                        startX = floatParams.x;
                        startY = floatParams.y;
                        fingerDownX = event.getRawX();
                        fingerDownY = event.getRawY();
                        AppLog.d(LOG_TAG, "Float window: ACTION_DOWN");
                        break;
                    case MotionEvent.ACTION_MOVE:
                        AppLog.d(LOG_TAG, "Float window: ACTION_MOVE");
                        float getRawX = event.getRawX();
                        float getRawY = event.getRawY();
                        // Example: window x 150, finger down at raw x 400 and now at 460 gives new
                        // x 210.
                        floatParams.x = startX + (int) (getRawX - fingerDownX);
                        floatParams.y = startY + (int) (getRawY - fingerDownY);
                        wm.updateViewLayout(floatView, floatParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        AppLog.d(LOG_TAG, "Float window: ACTION_UP");
                        // treat as a click only when the finger barely moved
                        if (Math.abs(fingerDownX - event.getRawX()) < 10 && Math.abs(fingerDownY - event.getRawY()) < 10) {
                            // Example: down at (400, 300), up at (405, 296) gives deltas 5 and 4,
                            // both under 10, so it counts as a tap at the current window position.
                            onFloatAction(floatParams.x, floatParams.y, 0);
                        }
                }
                return false;
            }
        });
    }

    // toggle the background dim overlay according to the bubble menu's status (showing or not)
    public void toggleDimOverlay(int viewState) {
        // State 4 shows the dim layer behind the menu; every other value removes it.
        if (viewState == 4) {
            // layout parameters, enable transparent
            WindowManager.LayoutParams dimParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            dimOverlay.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_dim_bkg, null));
            dimOverlay.getForeground().setAlpha(220);
            // A tap on the dim background closes the menu through message 7, and the auto-close
            // timer is cancelled first.
            dimOverlay.setOnClickListener(new View.OnClickListener() {// click background to exit

                @Override
                public void onClick(View v) {
                    menuCloseTimer.cancelTimer();
                    Message msg = new Message();
                    msg.what = 7;
                    serviceHandler.sendMessage(msg);
                }
            });
            // Guards against adding the same view twice when state 4 is requested again while the
            // layer is already showing.
            if (dimOverlay.getParent() == null) {
                wm.addView(dimOverlay, dimParams);
            }
        } else {
            if (dimOverlay.getParent() != null) {
                dimOverlay.getForeground().setAlpha(0);//make invisible
                wm.removeView(dimOverlay);
            }
        }
    }

    /**
     * Preferences are reloaded first because computeFloatSize and updateRecorderSettings both read
     * them. The new size reaches the view only when updateFloatView(3) runs.
     */
    public void refreshLayout() {
        settings.loadPreferences();
        computeFloatSize();
        updateRecorderSettings();
    }

    // impl details for screenshot overlay
    public synchronized void toggleScreenshotOverlay(int viewState) {
        if (viewState == 4) {
            // layout parameters, enable transparent
            WindowManager.LayoutParams captureParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // Flash layer at alpha 100 of 255; handler message 13 shows it after a capture and
            // removes it 400 ms later.
            screenshotOverlay.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_screenshot_bkg, null));
            screenshotOverlay.getForeground().setAlpha(100);
            if (screenshotOverlay.getParent() == null) {
                wm.addView(screenshotOverlay, captureParams);
            }
        } else {
            if (screenshotOverlay.getParent() != null) {
                screenshotOverlay.getForeground().setAlpha(0);//make invisible
                wm.removeView(screenshotOverlay);
            }
        }
    }

    public void computeFloatSize() {
        float factor = settings.getBubbleMenuScale();
        // Example: scale 1.2 gives 90 dp; at density 3.0 that is 270 px, truncated to an int.
        floatHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75 * factor, getApplicationContext().getResources().getDisplayMetrics());
        floatWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75 * factor, getApplicationContext().getResources().getDisplayMetrics());
    }

    /**
     * Called through message 203 with an error code. Message 7 restores the bubble, and the code
     * is recorded in the notification. Codes 0 and 1 show the normal stop toast, 2 an encoding
     * error and 3 a storage error; any other code shows no toast.
     */
    public void onRecordingStopped(int error) {
        Message msg = new Message();
        msg.what = 7;
        serviceHandler.sendMessage(msg);
        notificationHelper.setStopReason(error);
        notificationHelper.showNotification();
        switch (error) {
            case 0:
            case 1:
                Toast.makeText(this, R.string.toast_record_stop, Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(this, R.string.headup_content_encode_error_title, Toast.LENGTH_LONG).show();
                break;
            case 3:
                Toast.makeText(this, R.string.headup_content_storage_error_title, Toast.LENGTH_LONG).show();
                break;
        }
        // Passes the finished recording's path to StorageUtils.scanFile whatever the error code.
        StorageUtils.scanFile(this, recorder.getCurrentFile().getPath());
    }

    public void updateRecorderSettings() {
        recorder.setWidth(settings.getVideoWidth());
        recorder.setHeight(settings.getVideoHeight());
        // swap size if we are on portrait devices (Many of the Android users are using portrait)
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Applied only when the current configuration is portrait; onConfigurationChanged
            // reruns this through refreshLayout.
            recorder.swapDimensions();
        }
    }

    public boolean checkStorageSpace() {
        // Passes only when the output directory is usable and more than 256 MB is free; exactly
        // 256 MB fails. A failed directory check shows no toast.
        boolean pass = false;
        // if output directory is accessible
        if (StorageUtils.ensureOutputDirectory(this)) {
            // if there's enough space
            if (StorageUtils.getFreeSpaceMb(this) <= 256) {
                Toast.makeText(this, R.string.toast_storage_too_small, Toast.LENGTH_LONG).show();
            } else {
                pass = true;
            }
        }
        return pass;
    }

    public void refreshNotification() {
        // update countdown view if enabled
        if (RecorderSettings.getInstance(this).isFrontCameraEnabled()) {
            cameraOverlay.start();
        }
        // reloaded or update the notification
        notificationHelper.cancelNotification(102);
        notificationHelper.showNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.w(LOG_TAG, "LifeCycle: " + "onBind");
        // Returns null, so the service cannot be bound and runs only when started.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the bubble size and recorder dimensions for the new orientation. Message 7
        // then closes the menu and restores the bubble.
        refreshLayout();
        // hold the floating view when orientation changes
        serviceHandler.obtainMessage(7, null).sendToTarget();
        // An active camera overlay is stopped and restarted so it is rebuilt for the new
        // configuration.
        if (cameraOverlay.isActive()) {
            cameraOverlay.stop();
            cameraOverlay.start();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.w(LOG_TAG, "LifeCycle: " + "onCreate");
        analytics = FirebaseAnalytics.getInstance(this);
        settings = RecorderSettings.getInstance(this);
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The projection holder must exist before the recorder and screenshot controller, which
        // share it.
        projectionHolder = new MediaProjectionControllerImpl(this);
        serviceHandler = new ServiceHandler(this);
        headUpNotifier = ServiceTipManager.getInstance();
        headUpNotifier.init(wm, this);

        recordingTimer = new RecordingTimer(this, serviceHandler, wm);
        recorder = new RecorderImpl(this, projectionHolder);
        backgroundWorker = new BackgroundWorker(this, recorder);
        // Thumbnail scanning starts even when overlay permission is missing; onStartCommand then
        // releases the worker.
        backgroundWorker.startRoutine();
        screenshotController = new ScreenCaptureController(this, projectionHolder, settings);
        cameraOverlay = new CameraControllerImpl(this, wm, serviceHandler);

        // init helpers
        notificationHelper = new NotificationHelper(this, recorder);
        recordingCoordinator = new FloatingController(this, serviceHandler, wm, recordingTimer, cameraOverlay, screenshotController, recorder, backgroundWorker);

        // Without overlay permission none of the views, overlays or menuCloseTimer are created,
        // and the next start command stops the service.
        if (checkOverlayPermission()) {
            refreshLayout();
            notificationHelper.buildNotification();
            createFloatView();
            createOverlays();
            // Bubble-menu auto-close timer: onFloatAction starts it when the menu opens and
            // cancels it when the menu closes.
            menuCloseTimer = SubViewTimer.create(2500L, 1000L, serviceHandler);
            StorageUtils.openBrowserIfLowSpace(this);
            ServiceTipDispatcher.dispatch(settings, headUpNotifier);
        }
    }

    @Override
    public void onDestroy() {
        AppLog.i(LOG_TAG, "LifeCycle: " + "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.i(LOG_TAG, "LifeCycle: " + "onStartCommand");

        // if overlay permission is not granted, don't need to go further
        if (overlayPermissionMissing) {
            AppLog.w(LOG_TAG, "LifeCycle: " + "onStartCommand early return due to overlay permission not satisfied");
            backgroundWorker.release();
            stopSelf();
        }

        // actions sent from activities and notifications are dispatched here
        else if (intent == null) {
            // A null intent only brings the service to the foreground with notification 101.
            startForeground(101, notificationHelper.buildNotification());
        }
        else if (intent.getAction().equals("com.example.screenrecorder.action.startforeground")) {
            AppLog.i(LOG_TAG, "Received Start Foreground Intent ");
            startForeground(101, notificationHelper.buildNotification());
        }
        // Clicked the notifacation button to trigger record from there
        else if (intent.getAction().equals("com.example.screenrecorder.action.prepare")) {
            AppLog.i(LOG_TAG, "Clicked PREPARE (trigger record from service notification)");
            // Opens GrantPermissionActivity in a fresh task with goal RECORD.
            Intent i = new Intent(this, GrantPermissionActivity.class);
            i.putExtra("goal", "RECORD");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
        else if (intent.getAction().equals("com.example.screenrecorder.action.startrecord")) {
            AppLog.i(LOG_TAG, "Clicked START");
            // A start request is ignored while a recording is in progress.
            if (!recorder.isRecording()) {
                // Check storage Space
                if (checkStorageSpace()) {
                    // grab a copy of android system token
                    tokenIntent = intent.getExtras().getParcelable("token");
                    if (tokenIntent != null) {
                        // The projection must exist before recorder.start or the countdown begins,
                        // since both the recorder and the screenshot controller read it from
                        // projectionHolder.
                        projectionHolder.createProjection(tokenIntent);
                        // RECORD != FALSE ALARM!
                        menuCloseTimer.cancelTimer();
                        refreshLayout();

                        // handle countdown display if enabled
                        if (settings.isCdtEnabled()) {
                            startCountdown();
                        } else {
                            // immediately start the record process
                            recordingCoordinator.hide();
                            // The bubble goes to the recording state just before recording starts.
                            updateFloatView(1);
                            recorder.start();
                        }
                    } else {
                        AppLog.w(LOG_TAG, "token intent is null");
                    }
                }
            }
        }
        // if user choose to capture
        else if (intent.getAction().equals("com.example.screenrecorder.action.screenshot")) {
            tokenIntent = intent.getExtras().getParcelable("token");
            if (tokenIntent == null) {
                AppLog.w(LOG_TAG, "token intent is null");
            } else {
                // The projection is created before the capture is requested.
                projectionHolder.createProjection(tokenIntent);
                screenshotController.requestCapture();
            }
        }
        // if user requested to stop
        else if (intent.getAction().equals("com.example.screenrecorder.action.stop")) {
            AppLog.i(LOG_TAG, "Clicked STOP");
            if (recorder.isRecording()) {
                recorder.stopRecording(false);
            }
        }
        else if (intent.getAction().equals("com.example.screenrecorder.action.stopforeground")) {
            AppLog.i(LOG_TAG, "Received Stop Foreground Intent");
            // Full teardown, the same as message 16.
            shutdownService();
        }
        else if (intent.getAction().equals("com.example.screenrecorder.action.file_share")) {
            // Each file action dismisses notification 102 first, then acts on the last recorded
            // file if there is one.
            notificationHelper.cancelNotification(102);
            if(recorder.getCurrentFile()!=null){
                recorder.getCurrentFile().share();
            }
        }
        else if (intent.getAction().equals("com.example.screenrecorder.action.file_edit")) {
            notificationHelper.cancelNotification(102);
            if(recorder.getCurrentFile()!=null){
                recorder.getCurrentFile().edit();
            }
        }
        else if (intent.getAction().equals("com.example.screenrecorder.action.file_delete")) {
            notificationHelper.cancelNotification(102);
            if(recorder.getCurrentFile()!=null){
                recorder.getCurrentFile().delete();
            }
        }
        else if (intent.getAction().equals("com.example.screenrecorder.action.scale_menu")) {
            // Recomputes the bubble size; message 7 then applies it through state 3 or 1.
            refreshLayout();
            Message msg = new Message();
            msg.what = 7;
            serviceHandler.sendMessage(msg);
        }
        else {
            // Any other action just brings the service to the foreground.
            startForeground(101, notificationHelper.buildNotification());
        }
        // START_NOT_STICKY: the system does not recreate the service after it is killed unless a
        // new start arrives.
        return Service.START_NOT_STICKY;
    }

    public void startCountdown() {
        // Prevents a second countdown while one is already showing.
        if (!recordingTimer.isShowing()) {
            recordingTimer.start(settings.getCdtTime(), 1000L);
        }
    }

    public void shutdownService() {
        // Message 8 removes the bubble later, on the handler's looper, not during this call.
        serviceHandler.obtainMessage(8, null).sendToTarget();
        if (recordingTimer.isShowing()) {
            recordingTimer.cancel();
            // A showing countdown is cancelled together with the recorder.
            recorder.cancel();
        }
        if (recorder.isRecording()) {
            recorder.stopRecording(true);
        }
        cameraOverlay.stop();
        // short pause before releasing the worker
        try {
            // Blocks the calling thread for 300 ms; when called from message 16 that is the
            // handler's looper.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // May block further, for up to one second on the executor plus the worker's join.
        backgroundWorker.release();
        headUpNotifier.dismissAll();
        stopForeground(true);
        stopSelf();
    }

    public boolean checkOverlayPermission() {
        boolean isAllSet = true;
        if (!StorageUtils.canDrawOverlay(this)) {
            // On failure, shows a toast, opens MissingPermissionActivity and sets
            // overlayPermissionMissing. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from
            // a service context.
            Toast.makeText(this, R.string.snack_grant_permissions, Toast.LENGTH_LONG).show();
            Intent i = new Intent(this, MissingPermissionActivity.class);
            i.putExtra("OVERLAY_PERMISSION_MISSING", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            overlayPermissionMissing = true;
            isAllSet = false;
        }
        return isAllSet;
    }

    /**
     * Codes: 7 closes the menu and restores the bubble, 8 removes it, 9 hides it, 13 captures, 14
     * opens the menu and 15 closes it. 16 shuts down, 101 opens the file browser and 102 shares a
     * video. 103 sets the recording state, 104 starts recording, 105 reports a cancel, 203 reports
     * a stop and 204 refreshes the notification.
     */
    public static class ServiceHandler extends Handler {

        private WeakReference<ScreenService> serviceRef = null;

        ServiceHandler(ScreenService ctx) {
            serviceRef = new WeakReference<>(ctx);
        }

        @Override
        public void handleMessage(Message msg) {

            // Null once the service has been collected; codes 7, 8, 9 and 13 and the posted
            // runnables check for it.
            final ScreenService service = serviceRef.get();

            switch (msg.what) {
                case 7:
                    if (service != null) {
                        // 5 is any value other than 4, so this only removes the dim layer.
                        service.toggleDimOverlay(5);
                        service.recordingCoordinator.hide();
                        if (!service.recorder.isRecording()) {
                            service.updateFloatView(3);
                        } else {
                            service.updateFloatView(1);
                        }
                    }
                    break;
                case 8:
                    if (service != null) {
                        service.toggleDimOverlay(5);
                        service.recordingCoordinator.hide();
                        service.updateFloatView(6);
                    }
                    break;
                case 9:
                    if (service != null) {
                        service.toggleDimOverlay(5);
                        service.recordingCoordinator.hide();
                        service.updateFloatView(2);
                    }
                    break;
                case 13:
                    if (service != null) {
                        // A new HandlerThread is started for each capture and handed to the
                        // screenshot controller.
                        HandlerThread captureThread = new HandlerThread("HandlerThread");
                        captureThread.start();
                        service.screenshotController.capture(captureThread);
                        try {
                            synchronized (captureThread) {
                                // Blocks the handler's looper until notified on this object, or
                                // for at most 3000 ms.
                                captureThread.wait(3000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The flash appears after the wait and is removed 400 ms later; the
                        // controller is released right away, before the flash ends.
                        service.toggleScreenshotOverlay(4);
                        // force the screenshot overlay to disappear after 400ms
                        serviceHandler.postDelayed(new Runnable() {
                            public void run() {
                                service.toggleScreenshotOverlay(5);
                            }
                        }, 400L);
                        service.screenshotController.release();
                        if (!service.recorder.isRecording()) {
                            service.updateFloatView(3);
                        } else {
                            service.updateFloatView(1);
                        }
                    }
                    break;
                case 14:
                    // Coordinates come from onFloatAction; the menu opens there over the dim layer
                    // while the bubble is greyed out.
                    final CoordinatePair xy = (CoordinatePair) msg.obj;
                    service.toggleDimOverlay(4);
                    service.recordingCoordinator.updatePosition(xy.x, xy.y);
                    service.updateFloatView(0);
                    break;
                case 15:
                    service.toggleDimOverlay(5);
                    service.recordingCoordinator.hide();
                    service.updateFloatView(3);
                    break;
                case 16:
                    service.shutdownService();
                    Toast.makeText(service, R.string.toast_exit_service, Toast.LENGTH_LONG).show();
                    break;
                case 101:
                    Intent intent = new Intent(service, FileBrowserActivity.class);
                    // Opens the file browser as a new task, clearing any existing task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    service.startActivity(intent);
                    break;
                case 102:
                    // The path in msg.obj is scanned first, and the share chooser is built in the
                    // scanner callback with the returned content URI.
                    MediaScannerConnection.scanFile(service, new String[]{(String) msg.obj}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("video/*");
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                            sharingIntent.putExtra(Intent.EXTRA_TITLE, "");
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            Intent i = Intent.createChooser(sharingIntent, "Share");
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            service.startActivity(i);
                        }
                    });
                    // falls through
                case 103:
                    // Reached straight from 102, so the bubble enters state 1 before the scan
                    // completes.
                    service.updateFloatView(1);
                    break;
                case 104:
                    // After 500 ms the recording state is checked again, so a start already under
                    // way is not repeated.
                    serviceHandler.postDelayed(new Runnable() {
                        public void run() {
                            // start only if not already recording
                            if (service != null && !service.recorder.isRecording()) {
                                service.recorder.start();
                                service.updateFloatView(1);
                            }
                        }
                    }, 500L);
                    break;
                case 105:
                    // Reports the cancel; the bubble returns to normal 500 ms later.
                    Toast.makeText(service, R.string.toast_record_cancel, Toast.LENGTH_LONG).show();
                    serviceHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (service != null) {
                                service.updateFloatView(3);
                            }
                        }
                    }, 500L);
                    break;
                case 203:
                    // msg.obj carries the boxed error code passed on to onRecordingStopped.
                    service.onRecordingStopped((Integer) msg.obj);
                    break;
                case 204:
                    service.refreshNotification();
                    break;
                default:
                    // Unknown codes go to the default Handler handling.
                    super.handleMessage(msg);
            }
        }
    }
}
