/*
 * Robolectric tests for the camera preview overlay that the service's floating menu turns on and
 * off. Each test registers fake cameras through launch before the app starts. press opens the
 * bubble's menu and clicks the button with a given icon. preview finds the overlay as the
 * service's SurfaceView window, and camera reads the overlay's camera by reflection. The tests
 * check which camera opens, that it is released when the overlay closes by toggle, settings or
 * exit, that a larger size setting gives a wider window, and that a phone without a front camera
 * shows nothing.
 */
package com.syrafen.ezscreencorder.camera;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.syrafen.ezscreencorder.Phone;
import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.StartRun;
import com.syrafen.ezscreencorder.service.ScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static com.syrafen.ezscreencorder.floating.FloatingMenuTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraOverlayTest {

    // the phone's cameras, then the app's start
    static ScreenService launch(int... facings) {
        // Each facing gets the next free camera id, taken from the current count, so launch(BACK,
        // FRONT) gives the back camera id 0 and the front one id 1; the device is set up before
        // the cameras are added, and the app starts only after all of them exist.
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

    // the bubble tapped, then the menu's button showing that icon
    static void press(ScreenService service, int icon) {
        tapBubble(service);
        button(service, icon).performClick();
        idle(0);
    }

    static SurfaceView preview(ScreenService service) {
        // Returns the first SurfaceView among the service's windows, or null when none is open;
        // the tests read null as the overlay being closed.
        for (View window : Phone.windows(service)) {
            if (window instanceof SurfaceView) {
                return (SurfaceView) window;
            }
        }
        return null;
    }

    static Camera camera(ScreenService service) {
        // Reads the private field camera of the service's field cameraOverlay by name, so renaming
        // either field breaks these tests at run time rather than at compile time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "cameraOverlay"), "camera");
    }

    @Test
    public void menuToggleShowsPreviewAndSettingsOrExitStopsIt() {
        ScreenService service = launch(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        press(service, R.drawable.cam_add);
        SurfaceView preview = preview(service);
        Phone.print("camera on: " + Phone.describe(preview));
        // the phone creates the window's surface
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The camera is read only after the surface callbacks have run; with launch's cameras, id
        // 1 is the front camera, and it must be previewing.
        Camera camera = camera(service);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        press(service, R.drawable.cam_del);
        assertNull(preview(service));
        // The reference read while the overlay was open is checked after it closes, and that
        // camera must be released.
        assertTrue(shadowOf(camera).isReleased());

        // Settings and exit must each close the preview and release the camera; only settings
        // opens an activity, and exit is expected to open none.
        for (int button : new int[]{R.drawable.settings, R.drawable.exit}) {
            press(service, R.drawable.cam_add);
            // The camera is read before the button press, while the overlay still holds it.
            camera = camera(service);
            press(service, button);
            String opened = Phone.name(Phone.nextStartedActivity());
            Phone.print("camera on, then " + Phone.app().getResources().getResourceEntryName(button) + " pressed: preview " + preview(service) + ", opened " + opened);
            assertEquals(button == R.drawable.settings ? ".activity.SettingActivity" : "nothing", opened);
            assertNull(preview(service));
            assertTrue(shadowOf(camera).isReleased());
        }
    }

    @Test
    public void largerSizeSettingGivesLargerWindow() {
        ScreenService service = launch(Camera.CameraInfo.CAMERA_FACING_FRONT);
        int[] widths = new int[2];
        for (int i = 0; i < 2; i++) {
            // The size is stored as a string and committed synchronously before the toggle, so the
            // overlay opened next reads "2", then "6"; closing it between the passes makes each
            // width come from a fresh window.
            prefs().edit().putString("pf_cat_front_camera_size", i == 0 ? "2" : "6").commit();
            press(service, R.drawable.cam_add);
            widths[i] = preview(service).getLayoutParams().width;
            press(service, R.drawable.cam_del);
        }
        Phone.print("preview widths at sizes 2 and 6: " + widths[0] + ", " + widths[1]);
        assertTrue(widths[1] > widths[0]);
    }

    // message 204 is what the recorder sends once a recording has started
    @Test
    public void recordingStartShowsOverlayWithSettingOn() {
        // The setting is committed before launch, so the service already has it when the start
        // message arrives.
        prefs().edit().putBoolean("pf_cat_enable_front_camera", true).commit();
        ScreenService service = launch(Camera.CameraInfo.CAMERA_FACING_FRONT);
        // serviceHandler is static on ScreenService; the message is only queued here, and idling
        // the main looper delivers it.
        ScreenService.serviceHandler.sendEmptyMessage(204);
        shadowOf(Looper.getMainLooper()).idle();
        Phone.print("recording started: " + Phone.describe(preview(service)));
        // a rotation lays it out again, wider than high
        RuntimeEnvironment.setQualifiers("+land");
        // The service gets the new configuration by a direct call, and the looper is drained again
        // so that work it posts runs before the size is read.
        service.onConfigurationChanged(service.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        Phone.print("rotated: " + Phone.describe(preview(service)));
        assertTrue(preview(service).getLayoutParams().width > preview(service).getLayoutParams().height);
    }

    @Test
    public void noFrontCameraShowsNothing() {
        // Only a back camera exists here.
        ScreenService service = launch(Camera.CameraInfo.CAMERA_FACING_BACK);
        press(service, R.drawable.cam_add);
        assertNull(preview(service));
        tapBubble(service);
        // The menu still offers cam_add rather than cam_del, so the failed start left the toggle
        // off.
        assertNotNull(button(service, R.drawable.cam_add));
    }
}
