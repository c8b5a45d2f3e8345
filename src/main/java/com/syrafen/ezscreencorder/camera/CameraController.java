package com.syrafen.ezscreencorder.camera;

/**
 * The front-camera overlay, as the floating menu toggles it.
 */
public interface CameraController {

    /**
     * True while the preview window is shown; start() and stop() toggle it.
     */
    boolean isActive();

    void start();

    void stop();
}
