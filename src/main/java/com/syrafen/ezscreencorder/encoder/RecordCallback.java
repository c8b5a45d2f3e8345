package com.syrafen.ezscreencorder.encoder;

/**
 * How a ScreenRecorder reports the end of a recording.
 */
public interface RecordCallback {

    // true when the file was finished, false when it could not be
    void onCompleted(boolean success);

    /**
     * Sent in place of onCompleted when a write failed and no space is left.
     */
    void onStorageFull();

    void onError();
}
