/*
 * Robolectric tests for the countdown shown between the screen-capture consent and the start of
 * the recording. recordFromNotification starts a recording through RecordTest.record, and
 * secondsShown reads the countdown digits from the service's windows. The tests move the main
 * looper forward in steps to see the digits change and the recording begin. They also check that a
 * cancel by the menu's stop button or the notification's exit releases the grant.
 */
package com.syrafen.ezscreencorder.countdown;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syrafen.ezscreencorder.Phone;
import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.StartRun;
import com.syrafen.ezscreencorder.activity.GrantPermissionActivity;
import com.syrafen.ezscreencorder.service.ScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.syrafen.ezscreencorder.floating.FloatingMenuTest.bubble;
import static com.syrafen.ezscreencorder.floating.FloatingMenuTest.button;
import static com.syrafen.ezscreencorder.floating.FloatingMenuTest.idle;
import static com.syrafen.ezscreencorder.floating.FloatingMenuTest.tapBubble;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingCountdownTest {

    // the notification's Record, and the consent answered: the recording is counted down to
    public static host.ScreenCaptureSystem.Token recordFromNotification(ScreenService service) {
        return com.syrafen.ezscreencorder.encoder.RecordTest.record(service);
    }

    static String secondsShown(ScreenService service) {
        for (View window : Phone.windows(service)) {
            // A window counts as the countdown only when its whole text is one or more digits;
            // other text views are passed over, and null means no countdown is on screen.
            if (window instanceof TextView && ((TextView) window).getText().toString().matches("\\d+")) {
                return ((TextView) window).getText().toString();
            }
        }
        return null;
    }

    // the recorder's start without a projection: it asks for consent again
    static boolean recordStartRequested() {
        boolean asked = false;
        // Drains every queued activity start, so the queue is empty afterwards, and returns true
        // if any of them opened GrantPermissionActivity with goal RECORD.
        for (Intent next = Phone.nextStartedActivity(); next != null; next = Phone.nextStartedActivity()) {
            asked |= next.getComponent().getClassName().equals(GrantPermissionActivity.class.getName())
                    && "RECORD".equals(next.getStringExtra("goal"));
        }
        return asked;
    }

    @Test
    public void countdownThenRecordingStarts() throws Exception {
        Phone.setUpDevice();
        Phone.microphone(new byte[2]);
        ScreenService service = StartRun.launch();
        recordFromNotification(service);
        // The countdown starts at 3 and drops by one for each second idled.
        assertEquals("3", secondsShown(service));
        idle(1000);
        assertEquals("2", secondsShown(service));
        idle(1000);
        assertEquals("1", secondsShown(service));
        idle(1000);
        assertNull(secondsShown(service));
        // When the digits are gone the notification still shows the idle buttons; only 500 ms
        // later has it switched to Stop.
        assertEquals("Record Settings Exit", com.syrafen.ezscreencorder.encoder.RecordTest.buttons());
        idle(500);
        assertEquals("Stop", com.syrafen.ezscreencorder.encoder.RecordTest.buttons());
        com.syrafen.ezscreencorder.encoder.RecordTest.stop(service);
        // Stopping leaves exactly one file in the recordings folder.
        assertEquals(1, com.syrafen.ezscreencorder.encoder.RecordTest.recordings().length);
    }

    // the cancel lets the grant go (ProjectionSource.stop), so a start would ask consent again
    @Test
    public void recordTapDuringCountdownCancels() throws Exception {
        Phone.setUpDevice();
        ScreenService service = StartRun.launch();
        host.ScreenCaptureSystem.Token grant = recordFromNotification(service);
        idle(1000);
        tapBubble(service);
        // The menu's stop button, tapped one second into the countdown, cancels it.
        button(service, R.drawable.stop).performClick();
        idle(600);
        assertNull(secondsShown(service));
        assertEquals(Phone.app().getString(R.string.toast_record_cancel), ShadowToast.getTextOfLatestToast());
        assertNull(button(service, R.drawable.stop));
        // The bubble loses its color filter and is fully opaque again.
        assertNull(bubble(service).getColorFilter());
        assertEquals(1f, bubble(service).getAlpha(), 0f);
        assertTrue(grant.stopped);
        // Five seconds later no consent for a recording has been asked for, so the cancel did not
        // start the recorder afterwards.
        idle(5000);
        assertTrue(!recordStartRequested());
    }

    @Test
    public void exitDuringCountdownCancels() throws Exception {
        Phone.setUpDevice();
        ScreenService service = StartRun.launch();
        host.ScreenCaptureSystem.Token grant = recordFromNotification(service);
        // actions[2] is Exit, the third of the labels Record Settings Exit that the notification
        // shows until the recording starts; its pending intent starts the service, and that intent
        // is delivered by hand.
        Phone.foregroundNotification(service).actions[2].actionIntent.send();
        Phone.sendToService(service, shadowOf(Phone.app()).getNextStartedService());
        idle(5000);
        assertNull(secondsShown(service));
        assertEquals(0, com.syrafen.ezscreencorder.encoder.RecordTest.recordings().length);
        assertTrue(grant.stopped);
        // Exit during the countdown leaves no recording, releases the grant and makes the service
        // stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
