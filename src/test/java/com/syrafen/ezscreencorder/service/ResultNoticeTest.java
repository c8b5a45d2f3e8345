/*
 * Robolectric tests of the notification 102 notice and the toast that follow a recording. setUp
 * records and stops once, so each test starts from the saved-file notice. result then feeds a
 * recorder result code through ScreenService's handler to move the notice between outcomes, and
 * tapOnNotice presses one of its actions. The checks compare toast text, a flattened description
 * of the notice, the started activity and the file on disk.
 */
package com.syrafen.ezscreencorder.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.syrafen.ezscreencorder.Phone;
import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.StartRun;
import com.syrafen.ezscreencorder.encoder.RecordTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultNoticeTest {
    /**
     * Compared with Phone.name of a started intent.
     */
    private static final String BROWSER = ".filemanager.FileBrowserActivity";
    private ScreenService service;
    private File recording;

    @Before
    public void setUp() {
        Phone.setUpDevice();
        Phone.microphone("hum".getBytes());
        RecordTest.prefs().putBoolean("pf_cat_enable_cdt", false).commit();
        service = StartRun.launch();
        RecordTest.recordAndStop(service);
        // The first file that RecordTest.recordings lists is taken to be the one just recorded.
        recording = RecordTest.recordings()[0];
    }

    // the recorder's result, as message 203 brings it
    private void result(int code) {
        // The code travels as the message's obj, boxed to an Integer, not as arg1, and idle then
        // runs the handler. As the tests show, 0 is saved with Share, Edit and Delete, 1 is saved
        // without actions, 2 is an encode error and 3 is a storage error.
        ScreenService.serviceHandler.obtainMessage(203, code).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertOutcome(int toast, String notice) {
        assertEquals(service.getString(toast), ShadowToast.getTextOfLatestToast());
        assertEquals(notice, Phone.describe(Phone.notification(102)));
        // After every outcome the button row is expected to read Record Settings Exit again.
        assertEquals("Record Settings Exit", RecordTest.buttons());
    }

    // the notice goes, and the activity the button opened
    private String tapOnNotice(int button) {
        Phone.tap(service, Phone.notification(102).actions[button]);
        // The notice must already be gone before the looper runs; idle then lets the action start
        // its activity.
        assertNull(Phone.notification(102));
        shadowOf(Looper.getMainLooper()).idle();
        return Phone.name(Phone.nextStartedActivity());
    }

    @Test
    public void eachOutcomeShowsItsToastAndNotice() {
        String path = recording.getPath();
        assertOutcome(R.string.toast_record_stop, "Recording saved | " + path + " | actions: Share Edit Delete");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        result(1);
        assertOutcome(R.string.toast_record_stop, "Recording saved | " + path + " | actions:");
        result(2);
        assertOutcome(R.string.headup_content_encode_error_title, service.getString(R.string.headup_content_encode_error_title)
                + " | " + service.getString(R.string.headup_content_encode_error_content) + " | actions:");
        result(3);
        assertOutcome(R.string.headup_content_storage_error_title, service.getString(R.string.headup_content_storage_error_title)
                + " | " + service.getString(R.string.headup_content_storage_error_content) + " | actions:");
        // After a storage error, tapping the notice itself opens the file browser.
        assertEquals(BROWSER, Phone.name(shadowOf(Phone.notification(102).contentIntent).getSavedIntent()));
    }

    @Test
    public void shareOpensAChooserWithTheScannedFileOrTheFileBrowserWhenItIsGone() {
        Phone.tap(service, Phone.notification(102).actions[0]);
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = Phone.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        Phone.print("Share opened a chooser for " + uri);
        assertTrue(uri.toString().startsWith("content://media/external/video/media/"));

        // With the file deleted, result(0) posts the saved notice again, and Share falls back to
        // the file browser.
        recording.delete();
        result(0);
        assertEquals(BROWSER, tapOnNotice(0));
    }

    @Test
    public void editOpensTheFileBrowserAndDeleteRemovesTheFile() {
        assertEquals(BROWSER, tapOnNotice(1));
        assertTrue(recording.exists());
        // tapOnNotice removed the notice, so it is posted again before Delete is pressed; Delete
        // starts no activity, which the test expects as the name nothing.
        result(0);
        assertEquals("nothing", tapOnNotice(2));
        assertFalse(recording.exists());
    }
}
