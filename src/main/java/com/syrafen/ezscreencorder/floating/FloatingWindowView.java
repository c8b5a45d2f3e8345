/*
 * Draws the overlay as six separate floating windows, each a FrameLayout holding one ImageView
 * button, added through the WindowManager. The constructor creates every view, converts 40dp
 * button sizes and 50dp spacings to pixels, and wires each click to a presenter action. show
 * places five buttons in a column on the left or right edge, depending on where the drag ended,
 * and the exit button near the bottom. It also sets icons from the recording and camera state and
 * adds only windows that are not already attached. removeViews detaches whatever is attached, so
 * show and removeViews can be called again and again.
 */
package com.syrafen.ezscreencorder.floating;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

public class FloatingWindowView implements FloatingView {
    private WindowManager windowManager;
    private final Context context;
    private ImageView recordButton;
    private ImageView settingsButton;
    private ImageView musicButton;
    private ImageView exitButton;
    private ImageView cameraButton;
    private ImageView snapshotButton;
    private FrameLayout recordLayout;
    private FrameLayout snapshotLayout;
    private FrameLayout settingsLayout;
    private FrameLayout musicLayout;
    private FrameLayout exitLayout;
    private FrameLayout cameraLayout;
    /**
     * Pixel sizes computed once from dp; on a density of 2.0, 40dp gives 80px and 50dp gives
     * 100px, and the int cast drops any fraction.
     */
    private final int buttonHeight;
    private final int buttonWidth;
    private final int edgeMargin;
    private final int verticalSpacing;
    /**
     * Set once in the constructor; every click listener and updatePosition route through it.
     */
    FloatingPresenter presenter;

    public FloatingWindowView(Context context, FloatingPresenter presenter, WindowManager windowManager) {
        this.windowManager = windowManager;
        this.context = context;
        this.presenter = presenter;
        // Registers this view with the presenter so presenter.updatePosition can call back into
        // show.
        this.presenter.setView(this);
        recordButton = new ImageView(context);
        settingsButton = new ImageView(context);
        musicButton = new ImageView(context);
        cameraButton = new ImageView(context);
        snapshotButton = new ImageView(context);
        exitButton = new ImageView(context);
        recordLayout = new FrameLayout(context);
        settingsLayout = new FrameLayout(context);
        musicLayout = new FrameLayout(context);
        exitLayout = new FrameLayout(context);
        cameraLayout = new FrameLayout(context);
        snapshotLayout = new FrameLayout(context);
        buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, this.context.getApplicationContext().getResources().getDisplayMetrics());
        buttonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, this.context.getApplicationContext().getResources().getDisplayMetrics());
        edgeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.context.getApplicationContext().getResources().getDisplayMetrics());
        verticalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.context.getApplicationContext().getResources().getDisplayMetrics());
        // Runs after all buttons and layouts exist, because it adds each button to its layout and
        // attaches the listeners.
        initViews();
    }

    /**
     * Function for adding all the buttons to the screen
     */
    @Override
    public void show(int posX, int posY, boolean recordingOrCountdown, boolean cameraActive, boolean recording) {
        // Largest left offset at which a button still fits on screen; a screen 1080px wide with
        // 80px buttons gives 1000.
        int CELL_WIDTH = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels
                - buttonWidth;
        int CELL_HEIGHT = context.getApplicationContext().getResources().getDisplayMetrics().heightPixels
                - buttonHeight;
        // Each button is its own window; FLAG_NOT_FOCUSABLE keeps key focus with whatever is
        // underneath, and TRANSLUCENT allows transparent pixels in the icons.
        WindowManager.LayoutParams recordParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager.LayoutParams settingsParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager.LayoutParams musicParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager.LayoutParams cameraLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager.LayoutParams snapshotLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager.LayoutParams exitParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes each x and y an offset from the screen's top-left corner.
        recordParams.gravity = Gravity.TOP | Gravity.LEFT;
        recordParams.width = buttonWidth;
        recordParams.height = buttonHeight;
        settingsParams.gravity = Gravity.TOP | Gravity.LEFT;
        settingsParams.width = buttonWidth;
        settingsParams.height = buttonHeight;
        musicParams.gravity = Gravity.TOP | Gravity.LEFT;
        musicParams.width = buttonWidth;
        musicParams.height = buttonHeight;
        cameraLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        cameraLayoutParams.width = buttonWidth;
        cameraLayoutParams.height = buttonHeight;
        snapshotLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        snapshotLayoutParams.width = buttonWidth;
        snapshotLayoutParams.height = buttonHeight;
        exitParams.gravity = Gravity.TOP | Gravity.LEFT;
        exitParams.width = buttonWidth;
        exitParams.height = buttonHeight;
        // Exit sits near the bottom at half the usable width; with CELL_WIDTH 1000 and CELL_HEIGHT
        // 1840 (1920 minus 80) and 100px spacing it lands at x 500, y 1740.
        exitParams.x = CELL_WIDTH / 2;
        exitParams.y = CELL_HEIGHT - verticalSpacing;
        // The side is chosen by whether the drag ended left of the middle. With the example sizes,
        // the left column is at x = 10 + 100 = 110 and the right at 1000 - 110 = 890. Record,
        // snapshot, camera, music and settings stack one spacing apart around CELL_HEIGHT / 2 =
        // 920, at y 720, 820, 920, 1020 and 1120.
        if (CELL_WIDTH / 2 > posX) {
            recordParams.x = 10 + edgeMargin;
            recordParams.y = (CELL_HEIGHT / 2) - verticalSpacing * 2;

            snapshotLayoutParams.x = 10 + edgeMargin;
            snapshotLayoutParams.y = (CELL_HEIGHT / 2) - verticalSpacing;

            cameraLayoutParams.x = 10 + edgeMargin;
            cameraLayoutParams.y = CELL_HEIGHT / 2;

            musicParams.x = 10 + edgeMargin;
            musicParams.y = verticalSpacing + CELL_HEIGHT / 2;

            settingsParams.x = 10 + edgeMargin;
            settingsParams.y = CELL_HEIGHT / 2 + verticalSpacing * 2;

        } else {
            recordParams.x = CELL_WIDTH - 10 - edgeMargin;
            recordParams.y = (CELL_HEIGHT / 2) - verticalSpacing * 2;

            snapshotLayoutParams.x = CELL_WIDTH - 10 - edgeMargin;
            snapshotLayoutParams.y = (CELL_HEIGHT / 2) - verticalSpacing;

            cameraLayoutParams.x = CELL_WIDTH - 10 - edgeMargin;
            cameraLayoutParams.y = CELL_HEIGHT / 2;

            musicParams.x = CELL_WIDTH - 10 - edgeMargin;
            musicParams.y = verticalSpacing + CELL_HEIGHT / 2;

            settingsParams.x = CELL_WIDTH - 10 - edgeMargin;
            settingsParams.y = CELL_HEIGHT / 2 + verticalSpacing * 2;

        }

        // While recording or during the countdown, the record button shows a stop icon.
        if (recordingOrCountdown) {
            recordButton.setImageResource(R.drawable.stop);
        } else {
            recordButton.setImageResource(R.drawable.rec);
        }
        // The camera icon follows the overlay state: cam_del while the camera is active, cam_add
        // otherwise.
        if (cameraActive) {
            cameraButton.setImageResource(R.drawable.cam_del);
        } else {
            cameraButton.setImageResource(R.drawable.cam_add);
        }

        // Every window uses the platform's translucent animation when it appears or disappears.
        recordParams.windowAnimations = android.R.style.Animation_Translucent;
        settingsParams.windowAnimations = android.R.style.Animation_Translucent;
        musicParams.windowAnimations = android.R.style.Animation_Translucent;
        cameraLayoutParams.windowAnimations = android.R.style.Animation_Translucent;
        snapshotLayoutParams.windowAnimations = android.R.style.Animation_Translucent;
        exitParams.windowAnimations = android.R.style.Animation_Translucent;
        // A view already attached to the WindowManager cannot be added again. These parameters
        // therefore apply only to windows added now; windows already attached keep their earlier
        // positions.
        if (recordLayout.getParent() == null)
            windowManager.addView(recordLayout, recordParams);
        // Visibility is set again on every call, even for windows that were already attached.
        recordLayout.setVisibility(View.VISIBLE);

        if (cameraLayout.getParent() == null)
            windowManager.addView(cameraLayout, cameraLayoutParams);
        cameraLayout.setVisibility(View.VISIBLE);

        if (snapshotLayout.getParent() == null)
            windowManager.addView(snapshotLayout, snapshotLayoutParams);
        snapshotLayout.setVisibility(View.VISIBLE);

        // While recording, the settings, music and exit windows are not added.
        if (!recording) {
            // Settings and music are added only when StorageUtils.isAppInForeground() returns
            // false; exit is added whenever not recording.
            if (!StorageUtils.isAppInForeground()) {
                if (settingsLayout.getParent() == null)
                    windowManager.addView(settingsLayout, settingsParams);
                if (musicLayout.getParent() == null)
                    windowManager.addView(musicLayout, musicParams);

                settingsLayout.setVisibility(View.VISIBLE);
                musicLayout.setVisibility(View.VISIBLE);
            }
            if (exitLayout.getParent() == null)
                windowManager.addView(exitLayout, exitParams);
            exitLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Function to check if the button is currently on the screen
     */
    @Override
    public boolean isShowing() {
        // True if any of the record, settings, music or exit windows is attached; the camera and
        // snapshot windows are not checked.
        return recordLayout.getParent() != null || settingsLayout.getParent() != null ||
                musicLayout.getParent() != null || exitLayout.getParent() != null;
    }

    /**
     * Function to set various image resources and set listeners
     */
    public void initViews() {
        // Initialize varoius views
        recordButton.setImageResource(R.drawable.rec);
        settingsButton.setImageResource(R.drawable.settings);
        musicButton.setImageResource(R.drawable.music);
        exitButton.setImageResource(R.drawable.exit);
        // Starting icons only; show replaces the record and camera icons based on the current
        // state.
        cameraButton.setImageResource(R.drawable.cam_del);
        snapshotButton.setImageResource(R.drawable.snapshot);
        recordLayout.addView(recordButton);
        settingsLayout.addView(settingsButton);
        musicLayout.addView(musicButton);
        exitLayout.addView(exitButton);
        cameraLayout.addView(cameraButton);
        snapshotLayout.addView(snapshotButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.toggleRecording();
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.openSettings();
            }
        });
        // This listener is on the layout rather than its ImageView, so a tap anywhere in the music
        // window opens the file browser.
        musicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.openFileBrowser();
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.exit();
            }
        });
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.toggleCamera();
            }
        });
        snapshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.takeSnapshot();
            }
        });
    }

    /**
     * Function to update presenter when the button is moved
     */
    @Override
    public void updatePosition(int x, int y) {
        // Drag updates go through the presenter, which reads the current state and calls show back
        // with it.
        presenter.updatePosition(x, y);
    }

    /**
     * Function to remove all the buttons from the screen
     */
    @Override
    public void removeViews() {
        // Each window is removed only if attached, since removing a view the WindowManager does
        // not hold throws.
        if (recordLayout.getParent() != null)
            windowManager.removeView(recordLayout);
        if (settingsLayout.getParent() != null)
            windowManager.removeView(settingsLayout);
        if (musicLayout.getParent() != null)
            windowManager.removeView(musicLayout);
        if (exitLayout.getParent() != null)
            windowManager.removeView(exitLayout);
        if (cameraLayout.getParent() != null)
            windowManager.removeView(cameraLayout);
        if (snapshotLayout.getParent() != null)
            windowManager.removeView(snapshotLayout);
    }
}
