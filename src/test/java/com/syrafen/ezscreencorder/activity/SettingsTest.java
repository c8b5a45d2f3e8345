/*
 * Tests the settings screen reached through the running service's Settings notification button.
 * The tests check that every row is backed by a stored key, the size and folder lists and their
 * summaries, and the bubble-scale slider that sends the service a rescale intent. They also check
 * that the chosen frame rate and bit rate configure the next recording's AVC encoder. Each test
 * first sets up the phone and launches the app, so the service and its notification exist. open()
 * builds the screen, tap() and choose() act on its rows and dialogs, and the main looper is idled
 * after each step so callbacks have run before the asserts.
 */
package com.syrafen.ezscreencorder.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.syrafen.ezscreencorder.Phone;
import com.syrafen.ezscreencorder.StartRun;
import com.syrafen.ezscreencorder.service.ScreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, opened from the running service's notification (its Settings button).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ScreenService service;
    private SharedPreferences prefs;
    private ActivityController<SettingActivity> screen;

    @Before
    public void start() {
        Phone.setUpDevice();
        service = StartRun.launch();
        // The package name plus "_preferences", mode 0 (private), names the file behind the app's
        // default shared preferences.
        prefs = Phone.app().getSharedPreferences(Phone.app().getPackageName() + "_preferences", 0);
    }

    // taps the notification's Settings button
    private PreferenceFragment open() {
        // Button 1 of the foreground notification is Settings; its saved intent is checked to name
        // SettingActivity before the screen is built from it.
        Intent settings = shadowOf(Phone.foregroundNotification(service).actions[1].actionIntent).getSavedIntent();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        screen = Robolectric.buildActivity(SettingActivity.class, settings).setup();
        // The settings fragment sits in the activity's content frame.
        return (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    // taps the row of a preference and returns the dialog it opens
    private AlertDialog tap(PreferenceFragment f, String key) {
        PreferenceScreen rows = f.getPreferenceScreen();
        ListView list = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getPreferenceCount(); i++) {
            // A row's position in the list view equals its preference index, which holds for
            // top-level preferences only.
            if (rows.getPreference(i).getKey().equals(key)) {
                list.performItemClick(null, i, 0);
            }
        }
        // Idling lets the click's dialog show; the latest dialog is then the one this tap opened.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(AlertDialog list, int item) {
        // Clicks entry item of the dialog's list, as a person picking that option.
        list.getListView().performItemClick(null, item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SeekBar seekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        // Depth-first search for the first SeekBar; returns null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SeekBar found = seekBar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void showsEachSettingStoredUnderItsKey() {
        File storage = Environment.getExternalStorageDirectory();
        // Two folders are created, but only Movies shows up among the folder choices, next to the
        // app's own folder.
        new File(storage, "Movies").mkdirs();
        new File(storage, "Old ScreenCorder").mkdirs();
        // the first start stored the XML's defaults; the size is chosen by the screen
        Set<String> stored = new HashSet<>(prefs.getAll().keySet());
        stored.add("pf_cat_video_res");
        PreferenceFragment f = open();
        PreferenceScreen rows = f.getPreferenceScreen();
        for (int i = 0; i < rows.getPreferenceCount(); i++) {
            Preference p = rows.getPreference(i);
            Phone.print("setting " + p.getTitle() + ": " + p.getSummary());
            assertTrue(p.getKey(), stored.contains(p.getKey()));
        }
        ListPreference sizes = (ListPreference) f.findPreference("pf_cat_video_res");
        // The size choices are exactly the comma-separated sizes stored under mediaCodec_info, in
        // the same order.
        assertArrayEquals(prefs.getString("mediaCodec_info", "").split(","), sizes.getEntryValues());
        assertEquals("1280x720", sizes.getSummary());
        ListPreference folders = (ListPreference) f.findPreference("pf_cat_dir_list");
        assertEquals("[Ez ScreenCorder, Movies]", Arrays.toString(folders.getEntryValues()));
        // Item 1 is Movies; the summary shows the full path, while the stored value is the folder
        // name alone.
        choose(tap(f, "pf_cat_dir_list"), 1);
        assertEquals(storage + "/Movies", folders.getSummary());
        assertEquals("Movies", prefs.getString("pf_cat_dir_list", null));
        // Pausing the screen finishes it.
        screen.pause();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void sizeListTakesProbedSizesAndPrefersHd() {
        // remove() drops any chosen size so the screen picks one from the probed list; commit()
        // writes at once, before the screen reads the preferences.
        prefs.edit().putString("mediaCodec_info", "720x480,1280x720").remove("pf_cat_video_res").commit();
        ListPreference sizes = (ListPreference) open().findPreference("pf_cat_video_res");
        assertEquals("[720x480, 1280x720]", Arrays.toString(sizes.getEntryValues()));
        // When 1280x720 is among the probed sizes, it is picked.
        assertEquals("1280x720", sizes.getValue());
        // Pausing finishes the first screen before a second one opens with other probed sizes.
        screen.pause();
        prefs.edit().putString("mediaCodec_info", "720x480,320x240").remove("pf_cat_video_res").commit();
        PreferenceFragment f = open();
        sizes = (ListPreference) f.findPreference("pf_cat_video_res");
        // Without 1280x720 the value becomes 720x480, which is both the first listed size and the
        // larger one.
        assertEquals("720x480", sizes.getValue());
        // Item 1 is 320x240; choosing it updates both the summary and the stored value.
        choose(tap(f, "pf_cat_video_res"), 1);
        assertEquals("320x240", sizes.getSummary());
        assertEquals("320x240", prefs.getString("pf_cat_video_res", null));
    }

    @Test
    public void sliderRescalesTheBubble() {
        PreferenceFragment f = open();
        Preference slider = f.findPreference("pf_cat_scale_bubble_menu");
        // Progress 80 shows 160% and 0 shows 0%, so the summary is twice the progress.
        int[] progress = {80, 0};
        String[] shown = {"160%", "0%"};
        // the service keeps the bubble at least 0.15 of its size
        float[] scale = {0.8f, 0.15f};
        for (int i = 0; i < 2; i++) {
            AlertDialog dialog = tap(f, "pf_cat_scale_bubble_menu");
            // The dialog's SeekBar is found by search, and the positive button applies its value.
            seekBar(dialog.getWindow().getDecorView()).setProgress(progress[i]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown[i], slider.getSummary());
            // Robolectric only records startService calls, so the intent is taken from the queue
            // and delivered to the service by hand.
            Intent sent = shadowOf(Phone.app()).getNextStartedService();
            assertEquals("com.example.screenrecorder.action.scale_menu", sent.getAction());
            Phone.sendToService(service, sent);
            shadowOf(Looper.getMainLooper()).idle();
            // The expected side is 75 dp times the scale, for example 75 * 0.8 = 60 dp, which is
            // 60 px at density 1.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75 * scale[i],
                    service.getResources().getDisplayMetrics());
            View bubble = null;
            for (View window : Phone.windows(service)) {
                // The bubble is taken to be the last ImageView among the service's windows.
                bubble = window instanceof ImageView ? window : bubble;
            }
            Phone.print("bubble after slider at " + shown[i] + ": " + Phone.describe(bubble));
            assertEquals(px, bubble.getLayoutParams().width);
            assertEquals(px, bubble.getLayoutParams().height);
        }
    }

    // the settings reach the next recording: its AVC encoder is configured with them
    @Test
    public void frameRateAndBitRateReachTheNextRecordingsEncoder() {
        final android.media.MediaFormat[] configured = {null};
        // Registered for video/avc after the encoder added by setUpDevice, so this one serves the
        // next recording; its buffers are 1 << 21 = 2,097,152 bytes and its process step copies
        // input to output.
        org.robolectric.shadows.ShadowMediaCodec.addEncoder("video/avc", new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(
                1 << 21, 1 << 21, new org.robolectric.shadows.ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(android.media.MediaFormat format, android.view.Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        // configure() hands the recording's format to this callback, which keeps
                        // the last one it received.
                        configured[0] = format;
                    }
                }));
        // Two zero bytes make the microphone read silence.
        Phone.microphone(new byte[2]);
        PreferenceFragment f = open();
        // Item 3 of the frame-rate list gives 60 fps, and item 5 of the bit-rate list gives
        // 12,000,000 bit/s, as the asserts below check.
        choose(tap(f, "pf_cat_video_frame"), 3);
        choose(tap(f, "pf_cat_video_bitrate"), 5);
        // The pf_cat_enable_cdt row is tapped once, and any dialog it opens is left unused.
        tap(f, "pf_cat_enable_cdt");
        assertEquals("60 fps", f.findPreference("pf_cat_video_frame").getSummary());
        com.syrafen.ezscreencorder.encoder.RecordTest.record(service);
        Phone.print("the recording's encoder configured with " + configured[0]);
        assertEquals(60, configured[0].getInteger(android.media.MediaFormat.KEY_FRAME_RATE));
        assertEquals(12000000, configured[0].getInteger(android.media.MediaFormat.KEY_BIT_RATE));
        com.syrafen.ezscreencorder.encoder.RecordTest.stop(service);
    }
}
