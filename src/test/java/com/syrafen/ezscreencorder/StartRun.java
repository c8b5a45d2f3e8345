/*
 * Drives the first launch as a person would. It starts MainActivity with the launcher intent,
 * walks through any intro MainActivity opens and hands the intro's result back. Then it starts the
 * service MainActivity requested and prints that service's notification and overlay windows. Other
 * tests reuse launch() to reach a running service. The test here checks for three notification
 * buttons with Record first, and for at least two windows.
 */
package com.syrafen.ezscreencorder;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrafen.ezscreencorder.activity.IntroShowCaseActivity;
import com.syrafen.ezscreencorder.activity.MainActivity;
import com.syrafen.ezscreencorder.service.ScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: a person taps the app's icon on a phone that grants what is asked. It prints what the
 * person sees. README: mvn -B -q test -Dtest=StartRun
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    /**
     * Depth-first search, in child order, for the first shown TextView (buttons included) whose
     * text equals the given text; returns null if there is none.
     */
    public static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // presses Next (or Done on the last slide) until the intro closes; returns the slides seen
    public static int walkIntro(Activity intro) {
        // Starts at 1 and returns slides - 1, the number of presses; every slide must show Next or
        // Done until the intro finishes.
        int slides = 1;
        View root = intro.getWindow().getDecorView();
        while (!intro.isFinishing()) {
            View next = findByText(root, "Next");
            if (next == null) {
                next = findByText(root, "Done");
            }
            next.performClick();
            slides++;
        }
        return slides - 1;
    }

    public static ScreenService launch() {
        // setup() creates, starts and resumes MainActivity, so any activity it starts during
        // launch is already queued afterwards.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Phone.print("tapped the icon: MainActivity shown");
        Intent opened = Phone.nextStartedActivity();
        Phone.print("opened " + Phone.name(opened));
        // The intro is walked only when it was opened; otherwise the launch goes straight on to
        // the service.
        if (opened != null && opened.getComponent().getClassName().equals(IntroShowCaseActivity.class.getName())) {
            Activity intro = Robolectric.buildActivity(IntroShowCaseActivity.class, opened).setup().get();
            Phone.print("intro walked through " + walkIntro(intro) + " slides, result " + shadowOf(intro).getResultCode());
            // Delivers the intro's result code, with no data, to MainActivity as the answer to the
            // request that opened the intro.
            shadowOf(main.get()).receiveResult(opened, shadowOf(intro).getResultCode(), null);
        }
        Phone.print("MainActivity finishing: " + main.get().isFinishing());
        // Set before the service is created, so from its first moment it sees the process with no
        // activity in front.
        Phone.noActivityInFront();
        ScreenService service = Phone.startRequestedService();
        Notification n = Phone.foregroundNotification(service);
        Phone.print("notification: " + Phone.describe(n));
        for (View window : Phone.windows(service)) {
            Phone.print("window: " + Phone.describe(window));
        }
        return service;
    }

    @Test
    public void start() {
        Phone.setUpDevice();
        ScreenService service = launch();
        Notification n = Phone.foregroundNotification(service);
        assertEquals(3, n.actions.length);
        assertEquals("Record", n.actions[0].title.toString());
        assertTrue(Phone.windows(service).size() >= 2);
    }
}
