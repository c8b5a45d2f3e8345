/*
 * Contract for a screen recorder that callers size, start, stop or cancel, and query for its
 * current output file.
 */
package com.syrafen.ezscreencorder.encoder;

import com.syrafen.ezscreencorder.model.OutputFile;

public interface Recorder {

    boolean isRecording();

    void setWidth(int width);

    void setHeight(int height);

    OutputFile getCurrentFile();

    void start();

    void cancel();

    void stopRecording(boolean isReset);

    void swapDimensions();
}
