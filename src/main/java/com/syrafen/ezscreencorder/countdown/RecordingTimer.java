/*
 * Shows the seconds left in a large, untouchable text window at the center of the screen. start
 * attaches the view and runs a CountDownTimer whose ticks update the number. Whether the view has
 * a parent is the one state that start, remove and isShowing check, so repeated calls never add or
 * remove the view twice. Both the timer's end and cancel detach the view before their message goes
 * to the handler.
 */
package com.syrafen.ezscreencorder.countdown;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The countdown before a recording: a window with the seconds left. At the end it goes and sends
 * message 104 (start the recorder); cancel() removes it and sends message 105.
 */
public class RecordingTimer {

    private final Handler handler;
    private final WindowManager windowManager;
    private final TextView secondsView;
    private CountDownTimer timer;

    public RecordingTimer(Context context, Handler handler, WindowManager windowManager) {
        this.handler = handler;
        this.windowManager = windowManager;
        secondsView = new TextView(context);
        secondsView.setTextColor(Color.WHITE);
        secondsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 96);
        secondsView.setShadowLayer(8, 0, 0, Color.BLACK);
    }

    public void start(long millis, long interval) {
        showSeconds(millis);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        if (secondsView.getParent() == null) {
            windowManager.addView(secondsView, params);
        }
        timer = new CountDownTimer(millis, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                showSeconds(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                remove();
                handler.sendEmptyMessage(104);
            }
        };
        timer.start();
    }

    // whole seconds left, rounded up
    private void showSeconds(long millis) {
        // 2001 ms shows 3, 2000 ms shows 2 and 1 ms shows 1.
        secondsView.setText(String.valueOf((millis + 999) / 1000));
    }

    private void remove() {
        if (secondsView.getParent() != null) {
            windowManager.removeView(secondsView);
        }
    }

    public boolean isShowing() {
        return secondsView.getParent() != null;
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
        }
        remove();
        // The cancel message is sent even when no timer was ever started.
        handler.sendEmptyMessage(105);
    }
}
