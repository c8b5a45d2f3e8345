/*
 * Robolectric tests of the permission steps of a launch. openFromMain sets up a later run and
 * opens the permission page that MainActivity requests, keeping main, missing and page in fields
 * for the test steps. The tests tap the page, answer the system dialog through Phone, and check
 * the dialogs, the text shown and whether the recording service is requested. The last test
 * instead walks the intro of a first run up to its permission slide.
 */
package com.syrafen.ezscreencorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.syrafen.ezscreencorder.activity.IntroShowCaseActivity;
import com.syrafen.ezscreencorder.activity.MainActivity;
import com.syrafen.ezscreencorder.activity.MissingPermissionActivity;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private MainActivity main;
    private Intent missing;
    private View page;

    // a later run (the intro seen before) opens the permission page
    private ActivityController<MissingPermissionActivity> openFromMain(boolean overlays) {
        // Stores the current version code first, so the launch counts as a later run and opens the
        // permission page rather than the intro.
        StorageUtils.isFirstRunAfterUpdate(Phone.app());
        // Set before the launch, because the OVERLAY_PERMISSION_MISSING extra the tests read is
        // built from it.
        ShadowSettings.setCanDrawOverlays(overlays);
        Phone.listAvcEncoder();
        main = LaunchTest.tapIcon();
        missing = Phone.nextStartedActivity();
        ActivityController<MissingPermissionActivity> controller = Robolectric.buildActivity(MissingPermissionActivity.class, missing).setup();
        page = controller.get().getWindow().getDecorView();
        return controller;
    }

    private static void tap(View root, String text) {
        StartRun.findByText(root, text).performClick();
        // Idling the main looper runs the work the click posted before the test looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantingAllConfirmsThenStartUseClosesThePageAndTheServiceStarts() {
        ActivityController<MissingPermissionActivity> controller = openFromMain(true);
        // With overlays allowed the extra is false. The default of true makes the check fail if
        // the extra is absent.
        assertFalse(missing.getBooleanExtra("OVERLAY_PERMISSION_MISSING", true));
        tap(page, "Grant permissions");
        Phone.permissionDialog(true);
        // Once everything is granted, the page replaces its grant button with the granted text.
        assertNotNull(StartRun.findByText(page, "Permissions granted"));
        assertNull(StartRun.findByText(page, "Grant permissions"));
        // The start-use dialog appears on resume, as it would on returning from the system dialog.
        controller.pause().resume();
        AlertDialog startUse = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("All set! Tap the floating bubble to start recording.", shadowOf(startUse).getMessage().toString());
        startUse.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // The service is requested once the page's result reaches MainActivity, even a
        // RESULT_CANCELED result.
        shadowOf(main).receiveResult(missing, Activity.RESULT_CANCELED, null);
        assertEquals(LaunchTest.START, shadowOf(Phone.app()).getNextStartedService().getAction());
    }

    @Test
    public void aRationaleListsWhatIsMissingAndCancelEndsTheRequest() {
        // Storage is granted but microphone and camera are not, and camera is flagged as needing a
        // rationale.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(Phone.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        openFromMain(true);
        tap(page, "Grant permissions");
        Activity asker = Phone.permissionDialog(true);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        // The rationale lists the two missing permissions, one line each, and leaves out the
        // storage permissions already granted.
        assertEquals("Microphone: to record sound with the video.\nCamera: to show the front camera while recording.\n",
                shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the rationale ends the request before any permission request is made.
        assertNull(shadowOf(asker).getLastRequestedPermission()); // the system was never asked
        assertTrue(asker.isFinishing());
        assertNotNull(StartRun.findByText(page, "Settings")); // the denial's Snackbar
        assertNull(StartRun.findByText(page, "Permissions granted"));
    }

    @Test
    public void overlayPageOpensTheSystemScreenAndOnceAllowedResumingStartsTheService() {
        Phone.grantAll();
        ActivityController<MissingPermissionActivity> controller = openFromMain(false);
        assertTrue(missing.getBooleanExtra("OVERLAY_PERMISSION_MISSING", false));
        // MainActivity finishes as soon as it has opened the page.
        assertTrue(main.isFinishing());
        tap(page, "Grant permissions");
        Intent system = Phone.nextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, system.getAction());
        // The system overlay screen is opened for this app's package only.
        assertEquals("package:com.syrafen.ezscreencorder", system.getDataString());
        controller.pause().resume();
        // Resuming while overlays are still refused starts nothing.
        assertNull(shadowOf(Phone.app()).peekNextStartedService());
        controller.recreate(); // e.g. turned while the system screen was open
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        // After recreation the page still waits for the overlay permission, so this resume, with
        // the permission now given, requests the service and shows a dialog.
        assertEquals(LaunchTest.START, shadowOf(Phone.app()).getNextStartedService().getAction());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theIntroStaysOnItsPermissionSlideUntilAllAreGranted() {
        // Without the earlier isFirstRunAfterUpdate call that openFromMain makes, this launch
        // opens the intro.
        ShadowSettings.setCanDrawOverlays(true);
        Phone.listAvcEncoder();
        LaunchTest.tapIcon();
        Activity intro = Robolectric.buildActivity(IntroShowCaseActivity.class, Phone.nextStartedActivity()).setup().get();
        View slides = intro.getWindow().getDecorView();
        // Six Next taps reach the permission slide.
        for (int i = 0; i < 6; i++) {
            tap(slides, "Next");
        }
        tap(slides, "Grant permissions");
        Phone.permissionDialog(true);
        // Next moves past the permission slide only once everything is granted, and the slide
        // after it shows the closing text.
        tap(slides, "Next");
        assertNotNull(StartRun.findByText(slides, "All set! Tap the floating bubble to start recording."));
    }
}
