/*
 * Keeps one shared MediaProjection and counts who is using it. The projection is built from the
 * result Intent of the screen-capture consent screen. createProjection must run first. Each
 * getProjection call then adds one user and returns the same projection, and each stop call
 * removes one user. When the count falls to zero or below, stop stops the projection and drops it.
 * Every access to the projection locks the class object, so all instances share one lock.
 */
package com.syrafen.ezscreencorder.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.syrafen.ezscreencorder.utilities.AppLog;

import java.lang.ref.WeakReference;

public class MediaProjectionControllerImpl implements ProjectionSource {

    /**
     * A weak reference, so the controller does not keep the Context alive; once it is collected,
     * createProjection does nothing.
     */
    WeakReference<Context> contextRef;
    MediaProjection projection;
    volatile int referenceCount = 0;

    public MediaProjectionControllerImpl(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public MediaProjection getProjection() {
        synchronized (MediaProjectionControllerImpl.class) {
            if (projection != null) {
                // Only a projection that is actually returned is counted; with no projection, null
                // comes back and the count stays the same.
                ++referenceCount;
                AppLog.log("MediaProjectionControllerImpl", "increase MediaProjection reference");
                return projection;
            }
            return null;
        }
    }

    public void createProjection(Intent data) {
        if (contextRef.get() == null || projection != null) {
            return;
        }
        synchronized (MediaProjectionControllerImpl.class) {
            MediaProjectionManager mpj = (MediaProjectionManager)contextRef.get().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // data should be the Intent from an approved consent request, because the result code
            // passed here is always RESULT_OK.
            projection = mpj.getMediaProjection(Activity.RESULT_OK, data);
        }
    }

    @Override
    public void stop() {
        synchronized (MediaProjectionControllerImpl.class) {
            if (projection != null) {
                --referenceCount;
                AppLog.log("MediaProjectionControllerImpl", "decrease MediaProjection reference");
                // Using <= 0 also releases a projection that was created but never handed out: one
                // stop takes the count from 0 to -1.
                if(referenceCount <= 0) {
                    projection.stop();
                    projection = null;
                    AppLog.log("MediaProjectionControllerImpl", "release MediaProjection instance");
                }
            }
        }
    }

    @Override
    public boolean hasProjection() {
        synchronized (MediaProjectionControllerImpl.class) {
            return (projection != null);
        }
    }
}
