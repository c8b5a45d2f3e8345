/*
 * Robolectric tests for screenshots and for the background worker that thumbnails them. Without a
 * projection, the menu's snapshot opens GrantPermissionActivity with goal SCREENSHOT. The answer,
 * forwarded back to the service, gives a JPEG in the folder that folder returns, a flash window
 * and a released grant. While a recording holds a grant, the screenshot uses that grant instead.
 * writeJpeg puts pictures in the same folder for the worker, whose output is polled through
 * StorageUtils.findCachedFile. Pixels are compared with assertNear because JPEG compression shifts
 * them slightly.
 */
package com.syrafen.ezscreencorder.capture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.syrafen.ezscreencorder.Phone;
import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.StartRun;
import com.syrafen.ezscreencorder.activity.GrantPermissionActivity;
import com.syrafen.ezscreencorder.countdown.RecordingCountdownTest;
import com.syrafen.ezscreencorder.media.BitmapUtils;
import com.syrafen.ezscreencorder.service.ScreenService;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.ScreenCaptureSystem;
import system.MirroringDisplay;

import static com.syrafen.ezscreencorder.floating.FloatingMenuTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// a 540 px wide screen: its buffer rows are padded to 544 px
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ScreenshotTest {

    static File folder() {
        // The folder under external storage where the app saves its files; the tests list it to
        // count what was saved.
        return new File(Environment.getExternalStorageDirectory(), "Ez ScreenCorder");
    }

    static void assertNear(int expected, int actual) {
        // Compares the four 8-bit channels of two ARGB ints one at a time and allows a difference
        // of up to 7 in each; masking with 255 after the shift keeps a negative int's sign out of
        // the channel. For example, 0xFF808080 against 0xFF858080 differs by 5 in red and passes,
        // while a difference of 8 fails.
        for (int shift = 0; shift < 32; shift += 8) {
            assertTrue(Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 8);
        }
    }

    static String windows(ScreenService service) {
        // Every window's description is followed by "; ", so one window can be cut out of the text
        // by removing its description together with that separator.
        StringBuilder text = new StringBuilder();
        for (View window : Phone.windows(service)) {
            text.append(Phone.describe(window)).append("; ");
        }
        return text.toString();
    }

    // the menu's snapshot without a projection asks for consent; the answer comes back as the
    // screenshot action: the JPEG holds the screen, the flash shows for 400 ms, the projection is let go
    @Test
    public void menuSnapshotAsksConsentThenTakesScreenshot() {
        Phone.setUpDevice();
        ScreenService service = StartRun.launch();
        tapBubble(service);
        button(service, R.drawable.snapshot).performClick();
        Intent asked = Phone.nextStartedActivity();
        // The consent request carries the goal, and the answer brings it back so the service takes
        // a screenshot rather than recording.
        assertEquals("SCREENSHOT", asked.getStringExtra("goal"));
        Activity grant = Robolectric.buildActivity(GrantPermissionActivity.class, asked).setup().get();
        ScreenCaptureSystem.Token token = ScreenCaptureSystem.answer(grant);
        // The answer reaches the app as a started-service intent, which is delivered to the
        // running service by hand.
        Phone.sendToService(service, shadowOf(Phone.app()).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        String flashing = windows(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Phone.print("windows while flashing: " + flashing + "after 400 ms: " + windows(service));
        // After 400 ms the window list must equal the list during the flash with exactly one
        // full-screen FrameLayout taken out, -1 being MATCH_PARENT.
        assertEquals(flashing.replace("FrameLayout -1x-1 at 0,0; ", ""), windows(service));
        File[] shots = folder().listFiles();
        assertEquals(1, shots.length);
        Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
        Phone.print("saved " + shots[0].getName() + ", " + shot.getWidth() + "x" + shot.getHeight());
        // The saved width is 540, not the 544 of the padded buffer rows, so the padding is cut
        // off; points near the left and right edges keep the colours of the two halves of the
        // mirrored display.
        assertEquals(540, shot.getWidth());
        assertNear(MirroringDisplay.LEFT, shot.getPixel(10, 900));
        assertNear(MirroringDisplay.RIGHT, shot.getPixel(530, 900));
        assertTrue(token.stopped);
    }

    // during the countdown the snapshot button takes nothing; once the recording holds the grant,
    // it takes the screenshot without asking consent, and the grant stays with the recording
    @Test
    public void noSnapshotDuringCountdownThenOneOnTheRecordingsGrant() throws Exception {
        Phone.setUpDevice();
        Phone.microphone(new byte[2]);
        ScreenService service = StartRun.launch();
        ScreenCaptureSystem.Token grant = RecordingCountdownTest.recordFromNotification(service);
        tapBubble(service);
        button(service, R.drawable.snapshot).performClick();
        idle(400);
        // Nothing at all is saved while the countdown runs.
        assertEquals(0, folder().listFiles().length);
        // 3200 ms carries the run past the three-second countdown and into the recording.
        idle(3200);
        tapBubble(service);
        button(service, R.drawable.snapshot).performClick();
        idle(400);
        // No activity is started, so the screenshot used the recording's grant without a consent
        // screen.
        assertNull(Phone.nextStartedActivity());
        // Only .jpg names are counted, because the recording's own file is in the same folder.
        assertEquals(1, folder().listFiles((dir, name) -> name.endsWith(".jpg")).length);
        assertTrue(!grant.stopped);
        com.syrafen.ezscreencorder.encoder.RecordTest.stop(service);
        assertTrue(grant.stopped);
    }

    static File writeJpeg(String name) throws Exception {
        // The folder is created first because nothing may have been saved yet; the 1080x1920
        // picture is stored at JPEG quality 90.
        folder().mkdirs();
        File jpeg = new File(folder(), name);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return jpeg;
    }

    // a JPEG is thumbnailed (sampled down by 4 toward 256x256) in the worker's round, and not again;
    // an unreadable newer one, queued first, does not kill the worker
    @Test
    public void workerThumbnailsNewJpegOnce() throws Exception {
        Phone.setUpDevice();
        // The picture is 1080 px wide, so sampling down by 4 gives the 270 px thumbnail asserted
        // below.
        File jpeg = writeJpeg("screenshot-20250101-120000.jpg");
        File unreadable = new File(folder(), "screenshot-20250101-120001.jpg");
        try (FileOutputStream out = new FileOutputStream(unreadable)) {
            out.write("not a picture".getBytes());
        }
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decodes to null, as on a phone
        // The unreadable file is made one second newer than the picture, so the worker meets it
        // first.
        unreadable.setLastModified(jpeg.lastModified() + 1000);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions thrown on the worker thread are collected instead of ending the run; the
        // handler is put back before the empty list is asserted.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ScreenService service = StartRun.launch();
        String thumbnail = null;
        // Polls every 100 ms, giving up after 60 tries, about six seconds, until the picture's
        // thumbnail is in the cache.
        for (int i = 0; i < 60 && thumbnail == null; i++) {
            Thread.sleep(100);
            thumbnail = StorageUtils.findCachedFile(service, BitmapUtils.thumbnailFileName(jpeg.getPath()));
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("[]", crashes.toString());
        assertNotNull(thumbnail);
        Thread.sleep(200);
        // The modification time is taken after a further 200 ms; 5.5 s later it must still be the
        // same, so no later pass rewrote the thumbnail.
        long made = new File(thumbnail).lastModified();
        Phone.print("thumbnail " + thumbnail + ": " + BitmapFactory.decodeFile(thumbnail).getWidth() + " px wide");
        assertEquals(270, BitmapFactory.decodeFile(thumbnail).getWidth());
        Thread.sleep(5500);
        assertEquals(made, new File(thumbnail).lastModified());
    }

    // a service started while drawing over apps is not allowed opens the overlay page and stops,
    // and its worker scans no more
    @Test
    public void serviceWithoutOverlayPermissionStopsItsWorker() throws Exception {
        Phone.setUpDevice();
        ShadowSettings.setCanDrawOverlays(false);
        // startCommand(0, 1) runs onStartCommand on the created service with no flags and start id
        // 1.
        ScreenService service = Robolectric.buildService(ScreenService.class,
                new Intent("com.example.screenrecorder.action.startforeground")).create().startCommand(0, 1).get();
        assertTrue(Phone.nextStartedActivity().getBooleanExtra("OVERLAY_PERMISSION_MISSING", false));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The picture is written only after the service has stopped, so a thumbnail for it could
        // come only from a worker left running.
        File jpeg = writeJpeg("screenshot-20250101-120000.jpg");
        Thread.sleep(5500);
        assertNull(StorageUtils.findCachedFile(service, BitmapUtils.thumbnailFileName(jpeg.getPath())));
    }
}
