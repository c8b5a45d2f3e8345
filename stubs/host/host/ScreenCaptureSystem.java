// Stand-in for the phone's consent screen behind MediaProjectionManager.createScreenCaptureIntent(),
// which Robolectric does not play: answer() presses "Start now" and hands the asking activity a
// projection token, as the system does. The compositor and graphics buffers behind the granted
// projection's virtual displays are system/MirroringDisplay and system/GraphicBuffer.
package host;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public class ScreenCaptureSystem {

    // answers the consent screen the activity asked for with "Start now"; returns the granted token
    public static Token answer(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent expected = new MediaProjectionManager(activity).createScreenCaptureIntent();
        if (request == null || !expected.getComponent().equals(request.intent.getComponent())) {
            throw new IllegalStateException("the consent screen was not asked for");
        }
        Token token = new Token();
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token.asBinder());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        return token;
    }

    // the system's side of one granted projection
    public static class Token extends IMediaProjection.Stub {
        public volatile boolean stopped;
        private IMediaProjectionCallback callback;

        public void start(IMediaProjectionCallback callback) { this.callback = callback; }
        public void stop() throws RemoteException {
            stopped = true;
            if (callback != null) callback.onStop();
        }
        public boolean canProjectAudio() { return false; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback callback) { this.callback = callback; }
        /**
         * Empty, so stop() still calls an unregistered callback, while the system drops a callback
         * once it is unregistered.
         */
        public void unregisterCallback(IMediaProjectionCallback callback) { }
        public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
        public void setTaskId(int taskId) { }
        public boolean isValid() { return !stopped; }
        public void notifyVirtualDisplayCreated(int displayId) { }
    }
}
