/*
 * Tests trimming a clip with TrimmerActivity, using HostMediaExtractor as the extractor shadow,
 * which supplies tracks and samples by file path. Helpers from FileBrowserTest create the files
 * and read the browser. One test trims from a browser row menu and checks the copied bytes, the
 * output name and the trimmed tab's listing. The other checks the refusals for an end before the
 * start and for an unreadable file.
 */
package com.syrafen.ezscreencorder.activity;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.syrafen.ezscreencorder.Phone;
import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.filemanager.FileBrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import host.HostMediaExtractor;

import static com.syrafen.ezscreencorder.filemanager.FileBrowserTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMediaExtractor.class)
public class TrimmerTest {

    /**
     * Folder where trimmed clips are written.
     */
    static File edit() {
        return new File(Environment.getExternalStorageDirectory(), "Ez ScreenCorder/edit");
    }

    // samples {track, index}, count of them
    static byte[][] samples(int track, int count) {
        // Each sample is two bytes, track then index, so the output shows exactly which samples
        // were copied and in what order.
        byte[][] samples = new byte[count][];
        for (int i = 0; i < count; i++) samples[i] = new byte[]{(byte) track, (byte) i};
        return samples;
    }

    static TrimmerActivity trimmer(Intent intent, int start, int end) {
        TrimmerActivity trimmer = Robolectric.buildActivity(TrimmerActivity.class, intent).setup().get();
        ((SeekBar) trimmer.findViewById(R.id.trim_start_bar)).setProgress(start);
        ((SeekBar) trimmer.findViewById(R.id.trim_end_bar)).setProgress(end);
        // Both bars are set before Save is clicked; idling then lets the trim and what follows it
        // run.
        trimmer.findViewById(R.id.trim_save).performClick();
        idle();
        return trimmer;
    }

    @Before
    public void setUp() {
        Phone.setUpDevice();
        // Creates Picasso's content provider, which gives Picasso its context before the browser
        // loads images.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void trimFromRowMenuCopiesFromTheSyncBeforeStartToEnd() throws Exception {
        String clip = file("clip.mp4", 100, "7000").getPath();
        // 7 s: video every 100 ms, a sync sample every 1.5 s; audio every 250 ms
        HostMediaExtractor.addTrack(clip, MediaFormat.createVideoFormat("video/avc", 320, 240), 100000, 15, samples(0, 70));
        HostMediaExtractor.addTrack(clip, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), 250000, 1, samples(1, 28));
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        rowMenu(browser, 0, R.id.trim);
        // Start at 2 s and end at 5 s, which gives the output name clip_2-5.mp4.
        TrimmerActivity trimmer = trimmer(Phone.nextStartedActivity(), 2, 5);
        Phone.print("trimmer: " + ((TextView) trimmer.findViewById(R.id.trim_length)).getText() + " "
                + ((TextView) trimmer.findViewById(R.id.trim_start_text)).getText() + " "
                + ((TextView) trimmer.findViewById(R.id.trim_end_text)).getText() + ", closing " + trimmer.isFinishing());
        assertTrue(trimmer.isFinishing());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Steps through time in 50 ms slices: video from the sync sample at 1500 ms, audio from
        // 2000 ms, both stopping before 5000 ms, with video first at equal times; at 2000 ms this
        // writes {0,20} and then {1,8}.
        for (int ms = 0; ms < 5000; ms += 50) {
            if (ms >= 1500 && ms % 100 == 0) expected.write(new byte[]{0, (byte) (ms / 100)});
            if (ms >= 2000 && ms % 250 == 0) expected.write(new byte[]{1, (byte) (ms / 250)});
        }
        File out = new File(edit(), "clip_2-5.mp4");
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(out.toPath()));
        // 3500 ms is 5000 minus the 1500 ms sync sample the copy starts from.
        video(out.getPath(), "3500");
        browser.findViewById(R.id.tab_trimmed).performClick();
        String rows = rows(browser);
        Phone.print("trimmed: " + rows);
        // 94 bytes come from video samples 15 to 49 (35 samples, 70 bytes) plus audio samples 8 to
        // 19 (12 samples, 24 bytes); the 3.5 s length shows as 00:00:03.
        assertEquals("clip_2-5.mp4 00:00:03 94.0 Byte ; ", rows);
    }

    @Test
    public void refusesAnEndBeforeTheStartAndAnUnreadableVideo() throws Exception {
        Intent intent = new Intent(Phone.app(), TrimmerActivity.class)
                .putExtra("EXTRA_VIDEO_PATH", file("raw.mp4", 100, "7000").getPath());
        // An end of 5 before a start of 2 is refused with a toast, before any folder is made.
        assertFalse(trimmer(intent, 5, 2).isFinishing());
        assertEquals("The end must be after the start", ShadowToast.getTextOfLatestToast());
        assertFalse(edit().exists());
        assertFalse(trimmer(intent, 2, 5).isFinishing());
        assertEquals(Phone.app().getString(R.string.trim_error_read), shadowOf(dialog()).getMessage());
        // After the failed read the edit folder exists, but it holds no file.
        assertEquals(0, edit().list().length);
    }
}
