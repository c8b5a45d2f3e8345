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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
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

    // the notification's Record, then the consent screen answered with OK; the recording is
    // started (or counted down to) with that answer
    public static ScreenService recordFromNotification() throws Exception {
        ScreenService service = StartRun.launch();
        Phone.foregroundNotification(service).actions[0].actionIntent.send();
        Phone.sendToService(service, shadowOf(Phone.app()).getNextStartedService());
        Activity grant = Robolectric.buildActivity(GrantPermissionActivity.class, Phone.nextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(grant).getNextStartedActivityForResult();
        shadowOf(grant).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        Phone.sendToService(service, shadowOf(Phone.app()).getNextStartedService());
        return service;
    }

    static String secondsShown(ScreenService service) {
        for (View window : Phone.windows(service)) {
            if (window instanceof TextView && ((TextView) window).getText().toString().matches("\\d+")) {
                return ((TextView) window).getText().toString();
            }
        }
        return null;
    }

    // the recorder's start without a projection: it asks for consent again
    static boolean recordStartRequested() {
        boolean asked = false;
        for (Intent next = Phone.nextStartedActivity(); next != null; next = Phone.nextStartedActivity()) {
            asked |= next.getComponent().getClassName().equals(GrantPermissionActivity.class.getName())
                    && "RECORD".equals(next.getStringExtra("goal"));
        }
        return asked;
    }

    @Test
    public void countdownThenRecordingStarts() throws Exception {
        Phone.setUpDevice();
        ScreenService service = recordFromNotification();
        assertEquals("3", secondsShown(service));
        idle(1000);
        assertEquals("2", secondsShown(service));
        idle(1000);
        assertEquals("1", secondsShown(service));
        idle(1000);
        assertNull(secondsShown(service));
        assertTrue(!recordStartRequested());
        idle(500);
        assertTrue(recordStartRequested());
    }

    @Test
    public void recordTapDuringCountdownCancels() throws Exception {
        Phone.setUpDevice();
        ScreenService service = recordFromNotification();
        idle(1000);
        tapBubble(service);
        button(service, R.drawable.stop).performClick();
        idle(600);
        assertNull(secondsShown(service));
        assertEquals(Phone.app().getString(R.string.toast_record_cancel), ShadowToast.getTextOfLatestToast());
        assertNull(button(service, R.drawable.stop));
        assertNull(bubble(service).getColorFilter());
        assertEquals(1f, bubble(service).getAlpha(), 0f);
        idle(5000);
        assertTrue(!recordStartRequested());
    }

    @Test
    public void exitDuringCountdownCancels() throws Exception {
        Phone.setUpDevice();
        ScreenService service = recordFromNotification();
        Phone.foregroundNotification(service).actions[2].actionIntent.send();
        Phone.sendToService(service, shadowOf(Phone.app()).getNextStartedService());
        idle(5000);
        assertNull(secondsShown(service));
        assertTrue(!recordStartRequested());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void countdownOffStartsAtOnce() throws Exception {
        Phone.setUpDevice();
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putBoolean("pf_cat_enable_cdt", false).commit();
        ScreenService service = recordFromNotification();
        assertNull(secondsShown(service));
        assertTrue(recordStartRequested());
    }
}
