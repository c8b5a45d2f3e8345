package com.syrafen.ezscreencorder.camera;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.syrafen.ezscreencorder.Phone;
import com.syrafen.ezscreencorder.StartRun;
import com.syrafen.ezscreencorder.service.ScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraOverlayTest {

    // the phone's cameras, then the app's start
    static ScreenService launch(int... facings) {
        Phone.setUpDevice();
        for (int facing : facings) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(Camera.getNumberOfCameras(), info);
        }
        return StartRun.launch();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Phone.app());
    }

    // a tap on one of the menu's buttons
    static void press(ScreenService service, String button) {
        Object menu = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "recordingCoordinator"), "view");
        ((View) ReflectionHelpers.getField(menu, button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SurfaceView preview(ScreenService service) {
        for (View window : Phone.windows(service)) {
            if (window instanceof SurfaceView) {
                return (SurfaceView) window;
            }
        }
        return null;
    }

    static Camera camera(ScreenService service) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "countdownOverlay"), "camera");
    }

    @Test
    public void menuToggleShowsPreviewAndSettingsStopsIt() {
        ScreenService service = launch(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        press(service, "cameraButton");
        SurfaceView preview = preview(service);
        Phone.print("camera on: " + Phone.describe(preview));
        // the phone creates the window's surface
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera camera = camera(service);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        press(service, "cameraButton");
        assertNull(preview(service));
        assertTrue(shadowOf(camera).isReleased());

        press(service, "cameraButton");
        camera = camera(service);
        press(service, "settingsButton");
        Phone.print("settings opened: " + Phone.name(Phone.nextStartedActivity()) + ", preview " + preview(service));
        assertNull(preview(service));
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void largerSizeSettingGivesLargerWindow() {
        ScreenService service = launch(Camera.CameraInfo.CAMERA_FACING_FRONT);
        int[] widths = new int[2];
        for (int i = 0; i < 2; i++) {
            prefs().edit().putString("pf_cat_front_camera_size", i == 0 ? "2" : "6").commit();
            press(service, "cameraButton");
            widths[i] = preview(service).getLayoutParams().width;
            press(service, "cameraButton");
        }
        Phone.print("preview widths at sizes 2 and 6: " + widths[0] + ", " + widths[1]);
        assertTrue(widths[1] > widths[0]);
    }

    // message 204 is what the recorder sends once a recording has started
    @Test
    public void recordingStartShowsOverlayWithSettingOn() {
        prefs().edit().putBoolean("pf_cat_enable_front_camera", true).commit();
        ScreenService service = launch(Camera.CameraInfo.CAMERA_FACING_FRONT);
        ScreenService.serviceHandler.sendEmptyMessage(204);
        shadowOf(Looper.getMainLooper()).idle();
        Phone.print("recording started: " + Phone.describe(preview(service)));
        // a rotation lays it out again, wider than high
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        Phone.print("rotated: " + Phone.describe(preview(service)));
        assertTrue(preview(service).getLayoutParams().width > preview(service).getLayoutParams().height);
    }

    @Test
    public void noFrontCameraShowsNothing() {
        ScreenService service = launch(Camera.CameraInfo.CAMERA_FACING_BACK);
        press(service, "cameraButton");
        assertNull(preview(service));
        assertFalse(((CameraController) ReflectionHelpers.getField(service, "countdownOverlay")).isActive());
    }
}
