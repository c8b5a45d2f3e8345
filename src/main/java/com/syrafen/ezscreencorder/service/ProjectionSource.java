package com.syrafen.ezscreencorder.service;

import android.media.projection.MediaProjection;

// holds the media projection and its state
public interface ProjectionSource {
    
    /**
     * Reports whether a projection is held (for a recording or a screenshot).
     */
    boolean hasProjection();
    void stop();
    MediaProjection getProjection();
}
