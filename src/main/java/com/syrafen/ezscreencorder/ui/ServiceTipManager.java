/*
 * Keeps one process-wide tip manager that shows text tips as floating windows and tracks them, so
 * they can be removed one at a time or all together. init must run before showTip, because showTip
 * builds the view from the stored context and adds it through the stored window manager. A tip
 * leaves the screen and the list when it is tapped or when dismissAll runs.
 */
package com.syrafen.ezscreencorder.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows tips in windows over the screen; a tip goes when it is tapped.
 */
public class ServiceTipManager {
    private static final ServiceTipManager instance = new ServiceTipManager();
    private final List<View> tips = new ArrayList<>();
    private WindowManager windowManager;
    private Context context;

    public static ServiceTipManager getInstance() {
        return instance;
    }

    public void init(WindowManager windowManager, Context context) {
        this.windowManager = windowManager;
        this.context = context;
    }

    public void showTip(int textRes) {
        final TextView tip = new TextView(context);
        tip.setText(textRes);
        tip.setTextColor(Color.WHITE);
        tip.setBackgroundColor(Color.argb(220, 33, 33, 33));
        tip.setPadding(32, 24, 32, 24);
        // TYPE_PHONE puts the tip above other apps. FLAG_NOT_FOCUSABLE leaves key input to the
        // window beneath, while the tip still takes touches.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(tip);
            }
        });
        windowManager.addView(tip, params);
        tips.add(tip);
    }

    private void remove(View tip) {
        // A view that is no longer attached is not handed to removeView, so removing the same tip
        // twice reaches the window manager only once.
        if (tip.getParent() != null) {
            windowManager.removeView(tip);
        }
        tips.remove(tip);
    }

    public void dismissAll() {
        // Loops over a copy because remove changes tips during the loop.
        for (View tip : new ArrayList<>(tips)) {
            remove(tip);
        }
    }
}
