package com.syrafen.ezscreencorder.ui;

import android.os.CountDownTimer;
import android.os.Handler;

/**
 * Closes the floating menu by itself: when the time runs out, message 7 goes to the handler.
 */
public class SubViewTimer {
    private final CountDownTimer timer;

    /**
     * Private; create is the way in. interval only sets how often onTick runs, and onTick does
     * nothing.
     */
    private SubViewTimer(long millis, long interval, final Handler handler) {
        timer = new CountDownTimer(millis, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // only the end matters
            }

            @Override
            public void onFinish() {
                // 7 is the message the handler takes as "close the menu".
                handler.sendEmptyMessage(7);
            }
        };
    }

    public static SubViewTimer create(long millis, long interval, Handler handler) {
        return new SubViewTimer(millis, interval, handler);
    }

    public void startTimer() {
        // Cancelling first makes a repeated start run the full time again from now.
        timer.cancel();
        timer.start();
    }

    public void cancelTimer() {
        timer.cancel();
    }
}
