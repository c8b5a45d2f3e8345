/*
 * Contract the presenter uses to place, query and remove the overlay buttons.
 */
package com.syrafen.ezscreencorder.floating;

public interface FloatingView {
    void show(int x, int y, boolean recordingOrCountdown, boolean cameraActive, boolean recording);

    boolean isShowing();

    void removeViews();

    void updatePosition(int x, int y);
}
