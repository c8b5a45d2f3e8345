/*
 * Robolectric tests of what a launch through MainActivity starts. The first test runs a first
 * launch through the intro and then a later launch after the notification's Exit. At each step it
 * checks which activity or service is requested and which windows the service shows. The second
 * test checks the encoder size probe stored in preferences: the probe is redone only when the
 * version code changes. tapIcon and START are also used by PermissionTest.
 */
package com.syrafen.ezscreencorder;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.syrafen.ezscreencorder.activity.IntroShowCaseActivity;
import com.syrafen.ezscreencorder.activity.MainActivity;
import com.syrafen.ezscreencorder.service.ScreenService;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The action every expected start request for the recording service carries.
     */
    static final String START = "com.example.screenrecorder.action.startforeground";

    static MainActivity tapIcon() {
        // setup runs create, start and resume, so the launch has already decided what to start
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    // the windows the service put on the screen (not the activities')
    static String windows(ScreenService service) {
        StringBuilder seen = new StringBuilder();
        for (View w : Phone.windows(service)) {
            // Each remaining window adds its description followed by ";", so an empty result means
            // the service shows nothing.
            if (!w.getClass().getSimpleName().equals("DecorView")) {
                seen.append(Phone.describe(w)).append(';');
            }
        }
        return seen.toString();
    }

    @Test
    public void firstRunWalksTheIntroThenLaterRunsGoStraightToTheService() {
        Phone.setUpDevice();
        MainActivity main = tapIcon();
        Intent intro = Phone.nextStartedActivity();
        assertEquals(IntroShowCaseActivity.class.getName(), intro.getComponent().getClassName());
        assertNull(shadowOf(Phone.app()).peekNextStartedService());
        Activity slides = Robolectric.buildActivity(IntroShowCaseActivity.class, intro).setup().get();
        assertEquals(7, StartRun.walkIntro(slides));
        // Hands the intro's own result code back to MainActivity, as the system would. Only after
        // this is MainActivity finishing and the service requested.
        shadowOf(main).receiveResult(intro, shadowOf(slides).getResultCode(), null);
        assertTrue(main.isFinishing());
        assertEquals(START, shadowOf(Phone.app()).peekNextStartedService().getAction());
        ScreenService service = Phone.startRequestedService();
        assertEquals("Ez ScreenCorder | Tap Record to start capturing the screen | actions: Record Settings Exit",
                Phone.describe(Phone.foregroundNotification(service)));
        // The bubble and the first-use tip; the tip's -2x-2 is WRAP_CONTENT in both directions.
        assertEquals("ImageView 37x37 at 37,37;TextView -2x-2 at 0,0;", windows(service));
        for (View w : Phone.windows(service)) {
            if (w instanceof TextView) {
                w.performClick(); // the first-use tip goes when tapped
            }
        }
        assertEquals("ImageView 37x37 at 37,37;", windows(service));

        // later, after the notification's Exit: no intro, the service at once, and the tip already
        // seen stays away
        Phone.tap(service, Phone.foregroundNotification(service).actions[2]);
        // Runs the work the Exit tap posted to the main looper; only then are the service's
        // windows gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", windows(service));
        main = tapIcon();
        // A null next activity shows the intro is not opened again.
        assertNull(Phone.nextStartedActivity());
        assertTrue(main.isFinishing());
        assertEquals(START, shadowOf(Phone.app()).peekNextStartedService().getAction());
        Phone.startRequestedService();
        // Only the bubble, because ServiceTipDispatcher cleared the tip's bit in the tip record
        // when it first showed the tip.
        assertEquals("ImageView 37x37 at 37,37;", windows(service));
    }

    // the phone's encoder, which also refuses to start wider than max
    static void encoderRefusesWiderThan(final int max) {
        // Registers a video/avc encoder whose configure step throws for any width above max, so
        // the probe counts wider sizes as refused.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        // Copies input to output unchanged, since only the configure step matters
                        // here.
                        out.put(in);
                    }

                    public void onConfigured(MediaFormat format, android.view.Surface s, android.media.MediaCrypto c, int f) {
                        if (format.getInteger(MediaFormat.KEY_WIDTH) > max) {
                            throw new IllegalArgumentException("size refused");
                        }
                    }
                }));
    }

    static String probed() {
        // The probed sizes as the app stored them, a comma-separated list of WIDTHxHEIGHT entries,
        // or null before any probe.
        return PreferenceManager.getDefaultSharedPreferences(Phone.app()).getString("mediaCodec_info", null);
    }

    @Test
    public void probeDropsRefusedSizesOncePerVersionAndReusesTheList() {
        Phone.setUpDevice(); // level 4.1: no 2560x1440
        encoderRefusesWiderThan(1280);
        tapIcon();
        // 1280 is not wider than max, so 1280x720 and 720x480 are kept.
        assertEquals("1280x720,720x480", probed());
        encoderRefusesWiderThan(0);
        tapIcon();
        // The version code is unchanged, so the stored list is reused even though the encoder now
        // refuses every width.
        assertEquals("1280x720,720x480", probed());
        shadowOf(Phone.app().getPackageManager()).getInternalMutablePackageInfo(Phone.app().getPackageName()).versionCode = 2;
        tapIcon();
        // After the version code changes to 2 the probe runs again and stores a different list.
        assertEquals("720x480,320x240", probed());
        // The launch already stored version 2, so a second check reports no update.
        assertFalse(StorageUtils.isFirstRunAfterUpdate(Phone.app()));
    }
}
