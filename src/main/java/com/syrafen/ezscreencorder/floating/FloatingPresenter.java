package com.syrafen.ezscreencorder.floating;

/**
 * <p>
 * Interface class to interact expand button's actions
 */

public interface FloatingPresenter {

    // Called to toggle recording
    void toggleRecording();
    // Called to update the button position when it is moved
    void updatePosition(int x, int y);
    // Called to set the associated view
    void setView(FloatingView view);
    // Called to open settings
    void openSettings();
    // Called to open file browser
    void openFileBrowser();
    // Called to take snapshot of the current screen
    void takeSnapshot();
    // Called to exit the app
    void exit();
    // Function to toggle camera overlay
    void toggleCamera();

}
