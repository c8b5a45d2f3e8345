package com.syrafen.ezscreencorder.service;

import android.media.projection.MediaProjection;

// holds the media projection and its state
public interface ProjectionSource {
    
    /**
     * Reports whether a recording is currently using the projection.
     */
    boolean isRecording();
    void stop();
    MediaProjection getProjection();
}
