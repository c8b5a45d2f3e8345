/*
 * Robolectric tests for the file browser activity, which lists recordings, screenshots and trimmed
 * videos from the app's folder on external storage. file and video plant files, and the metadata
 * that Robolectric's media reader returns for them. rows, row, list and text read the browser's
 * views after draining the main looper. rowMenu drives a row's popup menu, and confirm presses the
 * positive button of the latest dialog. The tests cover ordering, cached lengths and thumbnails,
 * opening files, rename, delete, refused trims, screenshot multi-selection, closing when left, and
 * the rate dialog.
 */
package com.syrafen.ezscreencorder.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.syrafen.ezscreencorder.Phone;
import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.StartRun;
import com.syrafen.ezscreencorder.service.ScreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;


import java.io.File;
import java.nio.file.Files;

import static android.media.MediaMetadataRetriever.*;
import static com.syrafen.ezscreencorder.floating.FloatingMenuTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.*;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    // a file of kb KB in the recordings folder; a video (ms long, a frame in its middle) when ms is set
    public static File file(String name, int kb, String ms) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Ez ScreenCorder/" + name);
        file.getParentFile().mkdirs();
        // The content is kb × 1024 zero bytes, so a kb of 2048 shows as 2.00 MB and 100 as 100.00
        // KB.
        Files.write(file.toPath(), new byte[kb * 1024]);
        if (ms != null) {
            // Only a non-null ms makes the file a video; screenshots pass null.
            video(file.getPath(), ms);
        }
        return file;
    }

    // what the phone's media reader answers for the video at path
    public static void video(String path, String ms) {
        addMetadata(path, METADATA_KEY_DURATION, ms);
        addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "320");
        addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "240");
        // The frame is set at ms × 500 microseconds, half the duration: "7000" gives a frame at
        // 3,500,000 µs, 3.5 s in.
        addFrame(path, Long.parseLong(ms) * 500, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
    }

    public static CharSequence text(Activity browser, int id) {
        // The main looper is drained first, so work already posted, such as adapter updates, shows
        // before the view is read.
        idle();
        return ((TextView) browser.findViewById(id)).getText();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static RecyclerView list(Activity browser, int id) {
        idle();
        return browser.findViewById(id);
    }

    public static View row(Activity browser, int index) {
        return list(browser, R.id.recyclerview).getChildAt(index);
    }

    // "name length size; " a row, once the worker's lengths are in
    public static String rows(Activity browser) throws Exception {
        StringBuilder text = new StringBuilder();
        // Polls every 20 ms, up to 250 times or about five seconds, until rows exist and none
        // shows "00:00:00", the length shown until the worker's lengths are in.
        for (int wait = 0; wait < 250 && (text.length() == 0 || text.indexOf("00:00:00") >= 0); wait++) {
            Thread.sleep(20);
            RecyclerView list = list(browser, R.id.recyclerview);
            // The text is rebuilt from scratch on each pass, so only the last reading is returned.
            text.setLength(0);
            for (int i = 0; i < list.getChildCount(); i++) {
                for (int id : new int[]{R.id.text_name, R.id.text_second_row, R.id.text_size}) {
                    text.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append(' ');
                }
                text.append("; ");
            }
        }
        return text.toString();
    }

    public static void rowMenu(Activity browser, int index, int item) {
        row(browser, index).findViewById(R.id.more_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the item instead of the menu being
        // shown and clicked.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static FileBrowserActivity open() {
        // Builds a new activity on each call, created, started and resumed.
        return Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
    }

    @Before
    public void setUp() {
        Phone.setUpDevice();
        // Picasso's content provider is set up by hand before any browser opens.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void browserFromServiceListsNewestFirstAndKeepsLengths() throws Exception {
        file("old.mp4", 100, "7000").setLastModified(1000000L);
        file("new.mp4", 2048, "2000").setLastModified(2000000L);
        // tiny.mp4 is the newest file, yet the expected rows leave it out.
        file("tiny.mp4", 64, "9000").setLastModified(3000000L);
        ScreenService service = StartRun.launch();
        tapBubble(service);
        // a finger on the music button: its window takes the tap
        View music = (View) button(service, R.drawable.music).getParent();
        // The tap is a down and an up at 5,5 on the button's parent.
        touch(music, android.view.MotionEvent.ACTION_DOWN, 5, 5);
        touch(music, android.view.MotionEvent.ACTION_UP, 5, 5);
        idle();
        Intent opened = Phone.nextStartedActivity();
        Phone.print("the menu's file browser button opened " + Phone.name(opened) + "; menu buttons left " + menu(service).size());
        assertEquals(".filemanager.FileBrowserActivity", Phone.name(opened));
        // Opening the browser also closes the menu, leaving no buttons.
        assertEquals(0, menu(service).size());
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, opened).setup().get();
        Phone.print("rate dialog: " + shadowOf(dialog()).getTitle());
        String rows = rows(browser);
        Phone.print("recordings: " + rows);
        // Newest first: new.mp4 at 2 s and 2048 KB, then old.mp4 at 7 s and 100 KB.
        assertEquals("new.mp4 00:00:02 2.00 MB ; old.mp4 00:00:07 100.00 KB ; ", rows);
        // the length is read from the store from now on, the thumbnail from the cache
        video(new File(Environment.getExternalStorageDirectory(), "Ez ScreenCorder/old.mp4").getPath(), "9000");
        // Reopening the videos tab reloads the list while the media reader now reports old.mp4 at
        // 9 s.
        browser.findViewById(R.id.tab_videos).performClick();
        assertEquals(rows, rows(browser));
        // The thumbnail of old.mp4 is cached as a JPEG under app_directory in the cache folder.
        assertTrue(new File(browser.getCacheDir(), "app_directory/old.jpg").exists());

        row(browser, 1).performClick();
        Intent play = Phone.nextStartedActivity();
        Phone.print("tap a row: " + play.getAction() + " " + play.getData() + " " + play.getType());
        // Row 1 is old.mp4; the play intent carries a content URI from the app's provider, with
        // the folder's space encoded as %20, not a file path.
        assertEquals(Uri.parse("content://com.syrafen.ezscreencorder.provider/external_files/Ez%20ScreenCorder/old.mp4"), play.getData());
        browser.findViewById(R.id.tab_screenshots).performClick();
        // Both other tabs show their empty text, since the folder holds no screenshots or trimmed
        // videos.
        assertEquals("No screenshots yet", text(browser, R.id.empty_view_txt).toString());
        browser.findViewById(R.id.tab_trimmed).performClick();
        assertEquals("No trimmed videos yet", text(browser, R.id.empty_view_txt).toString());
    }

    @Test
    public void rowMenuRenamesDeletesAndRefusesShortTrims() throws Exception {
        File a = file("a.mp4", 100, "2000");
        File b = file("b.mp4", 100, "5000");
        // a is the newer file, so it is row 0, and at 2 s it is too short to trim.
        a.setLastModified(2000000L);
        b.setLastModified(1000000L);
        FileBrowserActivity browser = open();
        rowMenu(browser, 0, R.id.trim);
        assertEquals(browser.getString(R.string.trim_error_short), shadowOf(dialog()).getMessage());

        // The metadata is registered under the new name first, so the renamed file still reads as
        // a 2 s video.
        video(a.getParent() + "/c.mp4", "2000");
        rowMenu(browser, 0, R.id.rename);
        ((EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setText("c");
        // The dialog's first child, its name field, now holds c; confirming renames a.mp4 to c.mp4
        // and keeps the extension.
        confirm();
        assertFalse(a.exists());
        // After the rename c.mp4 is still row 0, so row 1 is b.mp4.
        rowMenu(browser, 1, R.id.delete);
        confirm();
        assertFalse(b.exists());
        assertEquals("c.mp4 00:00:02 100.00 KB ; ", rows(browser));
    }

    @Test
    public void screenshotsSelectedByLongPressAndTapsAreDeletedAfterConfirmation() throws Exception {
        // A null length makes these plain 1 KB files rather than videos.
        File[] shots = {file("1.jpg", 1, null), file("2.jpg", 1, null), file("3.jpg", 1, null)};
        for (int i = 0; i < 3; i++) {
            shots[i].setLastModified(1000000L * i); // the grid shows them newest first
        }
        FileBrowserActivity browser = open();
        browser.findViewById(R.id.tab_screenshots).performClick();
        RecyclerView grid = list(browser, R.id.list);
        // The grid is newest first, so index 0 is 3.jpg, index 1 is 2.jpg and index 2 is 1.jpg; a
        // plain tap opens the image.
        grid.getChildAt(1).performClick();
        assertEquals("image/*", Phone.nextStartedActivity().getType());
        grid.getChildAt(1).performLongClick();
        Toolbar cab = browser.findViewById(R.id.cab_stub);
        cab.getMenu().performIdentifierAction(R.id.share, 0);
        // The share goes out through a chooser, and the actual share intent is its EXTRA_INTENT.
        Intent share = Phone.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Phone.print("share one: " + share.getAction() + " " + share.getParcelableExtra(Intent.EXTRA_STREAM));
        // A new long press on 3.jpg, a tap on 1.jpg, and two taps on 2.jpg that select and then
        // deselect it leave 2 selected.
        list(browser, R.id.list).getChildAt(0).performLongClick();
        grid.getChildAt(2).performClick();
        grid.getChildAt(1).performClick();
        grid.getChildAt(1).performClick();
        assertEquals("2 selected", cab.getTitle().toString());
        cab.getMenu().performIdentifierAction(R.id.del, 0);
        // Delete asks first, so nothing is removed before the confirmation.
        assertTrue(shots[0].exists());
        confirm();
        assertFalse(shots[0].exists() || shots[2].exists());
        // Only 2.jpg remains in the grid.
        assertEquals(1, list(browser, R.id.list).getChildCount());
    }

    @Test
    public void closesWhenLeftUnlessItOpenedAnotherApp() throws Exception {
        file("v.mp4", 100, "3000");
        ActivityController<FileBrowserActivity> controller = Robolectric.buildActivity(FileBrowserActivity.class).setup();
        // The row's tap opens another app, so the first stop leaves the browser open.
        row(controller.get(), 0).performClick();
        controller.pause().stop();
        assertFalse(controller.get().isFinishing());
        // Coming back and then leaving again, with no other app opened, finishes the browser.
        controller.restart().start().resume().pause().stop();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void rateDialogShowsWhenDueAndYesStoresTheReview() {
        // 86400000 ms is one day; a stored time six days old shows no dialog on open.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putLong("GIVE_REVIEW_LATER", System.currentTimeMillis() - 6 * 86400000L).commit();
        open();
        assertNull(ShadowDialog.getLatestDialog());
        // With the stored time eight days old, the rate dialog shows.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putLong("GIVE_REVIEW_LATER", System.currentTimeMillis() - 8 * 86400000L).commit();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syrafen.ezscreencorder"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        // A resolver entry for the store's details intent makes that intent startable, so a yes
        // can open it.
        shadowOf(Phone.app().getPackageManager()).addResolveInfoForIntent(market, store);
        open();
        confirm();
        // A yes stores GIVE_REVIEW and opens the store page.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Phone.app()).getBoolean("GIVE_REVIEW", false));
        assertEquals(market.getData(), Phone.nextStartedActivity().getData());
        ShadowDialog.reset();
        // After ShadowDialog.reset, opening again with GIVE_REVIEW stored shows no dialog.
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
