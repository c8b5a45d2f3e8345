package com.syrafen.ezscreencorder.floating;

/**
 * Implemented by an overlay that places each button in its own window.
 */
public interface FloatingView {
    void show(int x, int y, boolean showStatic, boolean cameraActive, boolean showStop);

    boolean isShowing();

    void removeViews();

    void updatePosition(int x, int y);
}
