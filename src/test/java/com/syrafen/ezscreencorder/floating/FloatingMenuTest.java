/*
 * Robolectric tests of the floating bubble that ScreenService shows. A tap opens a menu of
 * buttons, each in its own window, together with a dimmed backdrop and a colour filter on the
 * bubble, while a drag only moves the bubble. The static helpers pick the bubble, buttons and
 * backdrop out of Phone.windows by view class and child count, and drive touches and the main
 * looper. Each test sets up the device and launches the service first.
 */
package com.syrafen.ezscreencorder.floating;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.syrafen.ezscreencorder.Phone;
import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.StartRun;
import com.syrafen.ezscreencorder.service.ScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingMenuTest {

    /**
     * Runs the main looper's tasks that fall due within millis, advancing Robolectric's clock by
     * that much; idle(0) runs only what is due now, such as posted clicks.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The bubble is taken to be the first window that is an ImageView; null when none shows, and
     * most callers dereference it straight away.
     */
    public static ImageView bubble(ScreenService service) {
        for (View window : Phone.windows(service)) {
            if (window instanceof ImageView) {
                return (ImageView) window;
            }
        }
        return null;
    }

    public static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0, so every synthetic event is instantaneous.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    public static void tapBubble(ScreenService service) {
        ImageView bubble = bubble(service);
        // Down at (10,10) and up at (15,15): the tests expect this 5-pixel slip to still count as
        // a tap, while a (50,80) move counts as a drag.
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        touch(bubble, MotionEvent.ACTION_UP, 15, 15);
        idle(0);
    }

    // the menu's buttons, each in its own window, as drawable ids
    public static List<Integer> menu(ScreenService service) {
        List<Integer> icons = new ArrayList<>();
        for (View window : Phone.windows(service)) {
            // Exact class comparison, not instanceof, keeps FrameLayout subclasses such as the
            // DecorView out; a one-child FrameLayout counts as a button, and a child that is not
            // an ImageView would make the cast throw.
            if (window.getClass() == android.widget.FrameLayout.class && ((ViewGroup) window).getChildCount() == 1) {
                icons.add(shadowOf(((ImageView) ((ViewGroup) window).getChildAt(0)).getDrawable()).getCreatedFromResId());
            }
        }
        return icons;
    }

    public static View button(ScreenService service, int icon) {
        for (View window : Phone.windows(service)) {
            // Unlike menu, this checks the child's type before casting; it returns the ImageView,
            // which takes performClick, or null if no button shows that drawable.
            View child = window instanceof ViewGroup ? ((ViewGroup) window).getChildAt(0) : null;
            if (child instanceof ImageView && window.getClass() == android.widget.FrameLayout.class
                    && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == icon) {
                return child;
            }
        }
        return null;
    }

    static View dimLayer(ScreenService service) {
        for (View window : Phone.windows(service)) {
            // The backdrop is told apart from the buttons by having no children.
            if (window.getClass() == android.widget.FrameLayout.class && ((ViewGroup) window).getChildCount() == 0) {
                return window;
            }
        }
        return null;
    }

    @Test
    public void tapOpensMenuThatClosesByItself() {
        Phone.setUpDevice();
        ScreenService service = StartRun.launch();
        tapBubble(service);
        assertNotNull(dimLayer(service));
        assertNotNull(bubble(service).getColorFilter());
        assertEquals(6, menu(service).size());
        assertTrue(menu(service).contains(R.drawable.settings));
        // The menu closes by itself between 2400 and 2600 ms after opening: it still has six
        // buttons after 2400 ms and none after a further 200.
        idle(2400);
        assertEquals(6, menu(service).size());
        idle(200);
        assertEquals(0, menu(service).size());
        assertNull(dimLayer(service));
        assertNull(bubble(service).getColorFilter());
        // a second tap or the dimmed background closes it at once
        tapBubble(service);
        // Opening the menu and tapping again closes it at once, without waiting for the timeout.
        tapBubble(service);
        assertEquals(0, menu(service).size());
        tapBubble(service);
        // The menu is reopened and closed through the backdrop; idle(0) lets the posted close run
        // before the checks.
        dimLayer(service).performClick();
        idle(0);
        assertEquals(0, menu(service).size());
        assertNull(dimLayer(service));
    }

    @Test
    public void appInFrontHidesSettingsAndFiles() {
        Phone.setUpDevice();
        ScreenService service = StartRun.launch();
        // no process listed: Robolectric's default, an activity of the app in front
        shadowOf((android.app.ActivityManager) Phone.app().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setProcesses(new ArrayList<android.app.ActivityManager.RunningAppProcessInfo>());
        tapBubble(service);
        assertEquals(4, menu(service).size());
        assertNull(button(service, R.drawable.settings));
        assertNotNull(button(service, R.drawable.exit));
    }

    @Test
    public void dragMovesBubbleWithoutMenu() {
        Phone.setUpDevice();
        ScreenService service = StartRun.launch();
        ImageView bubble = bubble(service);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        int x = params.x;
        int y = params.y;
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        touch(bubble, MotionEvent.ACTION_MOVE, 60, 90);
        touch(bubble, MotionEvent.ACTION_UP, 60, 90);
        idle(0);
        // The window params move by exactly the finger's travel, (60-10, 90-10) = (50, 80), and
        // neither a menu nor a backdrop appears.
        assertEquals(x + 50, params.x);
        assertEquals(y + 80, params.y);
        assertEquals(0, menu(service).size());
        assertNull(dimLayer(service));
    }

    @Test
    public void exitFromMenuStopsService() {
        Phone.setUpDevice();
        ScreenService service = StartRun.launch();
        tapBubble(service);
        button(service, R.drawable.exit).performClick();
        idle(0);
        // Every window left must be a DecorView, so the bubble, buttons and backdrop must all be
        // gone.
        for (View window : Phone.windows(service)) {
            assertEquals("DecorView", window.getClass().getSimpleName());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Phone.app().getString(R.string.toast_exit_service), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuWhileRecordingOffersNoExit() {
        Phone.setUpDevice();
        Phone.microphone(new byte[2]);
        ScreenService service = StartRun.launch();
        com.syrafen.ezscreencorder.encoder.RecordTest.prefs().putBoolean("pf_cat_enable_cdt", false).commit();
        com.syrafen.ezscreencorder.encoder.RecordTest.record(service);
        tapBubble(service);
        // While recording the menu has three buttons: stop, but no exit.
        assertEquals(3, menu(service).size());
        assertNull(button(service, R.drawable.exit));
        assertNotNull(button(service, R.drawable.stop));
        // Ends the recording this test started.
        com.syrafen.ezscreencorder.encoder.RecordTest.stop(service);
    }
}
