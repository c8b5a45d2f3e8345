/*
 * Robolectric tests for recording the screen with sound, together with the static helpers that the
 * other tests reuse to drive a recording. record taps the first action of notification 101, and
 * consent answers the screen-capture request. buttons reads that notification's action labels to
 * tell idle ("Record Settings Exit") from recording ("Stop"), and stop waits for the idle labels
 * to come back. Waits here are in wall-clock time through Phone.runUntil and runFor, not in looper
 * steps. The tests check the written MP4's sound and first frame, the shake setting, low storage
 * and encoder failures.
 */
package com.syrafen.ezscreencorder.encoder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.Display;

import com.syrafen.ezscreencorder.Phone;
import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.StartRun;
import com.syrafen.ezscreencorder.activity.GrantPermissionActivity;
import com.syrafen.ezscreencorder.service.ScreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.Inflater;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private ScreenService service;

    @Before
    public void setUp() {
        Phone.setUpDevice();
        // The microphone input is a readable phrase, so the MP4 can later be searched for it.
        Phone.microphone("hum of the mic ".getBytes());
        // The preference is committed before launch, so the service starts with it.
        prefs().putBoolean("pf_cat_enable_cdt", false).commit();
        service = StartRun.launch();
    }

    public static File[] recordings() {
        return new File(Environment.getExternalStorageDirectory(), "Ez ScreenCorder").listFiles();
    }

    public static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit();
    }

    // Record in the notification, and the screen-capture consent answered; returns the grant
    public static host.ScreenCaptureSystem.Token record(ScreenService service) {
        // actions[0] is Record while idle and Stop while recording; stop taps the same index.
        Phone.tap(service, Phone.notification(101).actions[0]);
        return consent(service);
    }

    // the GrantPermissionActivity the app opened, its consent screen answered with Start now
    public static host.ScreenCaptureSystem.Token consent(ScreenService service) {
        // Builds the consent activity from the intent the app started, then answers its screen.
        Activity asking = Robolectric.buildActivity(GrantPermissionActivity.class, Phone.nextStartedActivity()).setup().get();
        host.ScreenCaptureSystem.Token grant = host.ScreenCaptureSystem.answer(asking);
        // Every other queued activity start is thrown away, so later checks of nextStartedActivity
        // see only starts made after the consent.
        while (Phone.nextStartedActivity() != null) {
            // the consent screen, answered
        }
        // The answer reaches the app as a started-service intent, delivered by hand, and the
        // looper is drained so the service acts on it before this returns.
        Phone.sendToService(service, shadowOf(Phone.app()).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        return grant;
    }

    // a tap on the bubble, then on the menu's button with this icon
    public static void menu(ScreenService service, int icon) {
        com.syrafen.ezscreencorder.floating.FloatingMenuTest.tapBubble(service);
        com.syrafen.ezscreencorder.floating.FloatingMenuTest.button(service, icon).performClick();
    }

    public static void runFor(long ms) {
        // Waits in wall-clock time, unlike the looper's idle; the condition turns true once the
        // current time passes end.
        long end = System.currentTimeMillis() + ms;
        Phone.runUntil(() -> System.currentTimeMillis() > end);
    }

    public static String buttons() {
        // The greedy pattern removes everything up to the last "actions: " in the description and
        // leaves only the action labels.
        return Phone.describe(Phone.notification(101)).replaceAll(".*actions: ", "");
    }

    // Stop in the notification, and the recording's end
    public static void stop(ScreenService service) {
        Phone.tap(service, Phone.notification(101).actions[0]);
        // Fails unless the labels return to the idle set within Phone.runUntil's limit.
        assertTrue(Phone.runUntil(() -> buttons().equals("Record Settings Exit")));
    }

    public static void recordAndStop(ScreenService service) {
        record(service);
        runFor(500);
        stop(service);
    }

    // the size of the virtual display recorded, or "none"
    private static String capturedSize() {
        for (Display display : ((DisplayManager) Phone.app().getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            // The default display is the phone's own, so any other is taken as the virtual display
            // made for the capture.
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                Point size = new Point();
                display.getRealSize(size);
                return size.x + "x" + size.y;
            }
        }
        return "none";
    }

    // the menu's record button, the consent through GrantPermissionActivity, and the button again
    @Test
    public void recordsTheScreenWithSoundFromTheMenu() throws Exception {
        menu(service, R.drawable.rec);
        host.ScreenCaptureSystem.Token grant = consent(service);
        Phone.print("recording: " + Phone.describe(Phone.notification(101)) + ", screen captured at " + capturedSize());
        assertEquals("Stop", buttons());
        // 1280x720 by default, turned for the portrait screen
        assertEquals("720x1280", capturedSize());
        runFor(500);
        menu(service, R.drawable.stop);
        assertTrue(Phone.runUntil(() -> buttons().equals("Record Settings Exit")));
        // "none" after the stop means the virtual display went away with the recording.
        assertEquals("none", capturedSize());
        assertTrue(grant.stopped);

        File[] files = recordings();
        Phone.print("stopped: " + files[0].getName() + ", " + files[0].length() + " bytes; "
                + Phone.describe(Phone.notification(102)));
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("record-\\d{8}-\\d{6}\\.mp4"));
        byte[] mp4 = Files.readAllBytes(files[0].toPath());
        // ISO-8859-1 maps each byte to exactly one char, so offsets found in text are also byte
        // offsets into mp4.
        String text = new String(mp4, "ISO-8859-1");
        // The phrase appears twice in a row, so more than one microphone read reached the file.
        assertTrue(text.contains("hum of the mic hum of the mic"));
        // a video sample: a start code and a deflated 720x1280 YUV frame of the screen, whose left
        // and right halves have the luma 104 and 183
        Inflater frame = new Inflater();
        // Inflation starts 4 bytes after the first start code, 0 0 0 1, and runs to the end of the
        // file.
        frame.setInput(mp4, text.indexOf("\0\0\0\1") + 4, mp4.length - text.indexOf("\0\0\0\1") - 4);
        byte[] pixels = new byte[720 * 1280 * 2];
        // A 720x1280 YUV 4:2:0 frame holds 921,600 luma and 460,800 chroma bytes, 1,382,400 in
        // all, and exactly that many must inflate; the buffer is larger, so a longer frame would
        // show as a count mismatch.
        assertEquals(720 * 1280 * 3 / 2, frame.inflate(pixels));
        assertEquals(104, pixels[0] & 255);
        // pixels[0] and pixels[719] are the first and last luma bytes of the top row, one in the
        // left half and one in the right.
        assertEquals(183, pixels[719] & 255);
    }

    @Test
    public void shakeStopsOnlyWithTheSettingOn() {
        record(service);
        Phone.shake();
        runFor(300);
        // With the setting off, the shake leaves the recording running.
        assertEquals("Stop", buttons());
        // the notification's Stop
        stop(service);
        assertEquals(1, recordings().length);

        // With shake-to-stop on, a shake ends the recording, and the sensor listener is
        // unregistered along with it.
        prefs().putBoolean("pf_cat_enable_shake_to_stop", true).commit();
        record(service);
        Phone.shake();
        assertTrue(Phone.runUntil(() -> buttons().startsWith("Record")));
        SensorManager sensors = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void tooLittleSpaceShowsAToastAndRecordsNothing() {
        // With 256 MB free the app refuses to start: a toast, no virtual display, idle buttons and
        // no file.
        Phone.freeSpaceMb(256);
        record(service);
        assertEquals(service.getString(R.string.toast_storage_too_small), ShadowToast.getTextOfLatestToast());
        assertEquals("none", capturedSize());
        assertEquals("Record Settings Exit", buttons());
        assertEquals(0, recordings().length);
    }

    @Test
    public void anEncoderFailureEndsTheRecordingWithAnError() {
        prefs().putBoolean("pf_cat_enable_shake_to_stop", true).commit();
        String error = service.getString(R.string.headup_content_encode_error_title);
        // the video encoder refuses the size
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
            }

            @Override
            public void onConfigured(android.media.MediaFormat format, android.view.Surface surface,
                                     android.media.MediaCrypto crypto, int flags) {
                throw new IllegalArgumentException("unsupported size");
            }
        }));
        record(service);
        assertTrue(Phone.runUntil(() -> buttons().startsWith("Record")));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // the shake detector went with the recording
        assertTrue(shadowOf((SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());

        // the phone lists no AAC encoder, so the sound fails while the video runs
        ShadowMediaCodecList.reset();
        // After the reset only an AVC encoder is listed, leaving nothing to encode the sound.
        Phone.listAvcEncoder();
        int toasts = ShadowToast.shownToastCount();
        record(service);
        assertTrue(Phone.runUntil(() -> buttons().startsWith("Record")));
        // Exactly one more toast appears: the failure of the sound is reported once, with the same
        // error title as before.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }
}
