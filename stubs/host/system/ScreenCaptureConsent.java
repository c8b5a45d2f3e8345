// Stand-in for the phone's screen-capture consent: the system dialog that
// MediaProjectionManager.createScreenCaptureIntent() opens, and the projection token the system
// server hands back with a "Start now". Robolectric has neither.
package system;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

import static org.robolectric.Shadows.shadowOf;

public class ScreenCaptureConsent {

    // answers the consent request the activity is waiting on, as a person tapping Start now would
    public static void grant(Activity asking) {
        Intent request = shadowOf(asking).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        result.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Token().asBinder());
        shadowOf(asking).receiveResult(request, Activity.RESULT_OK, result);
    }

    // one grant: it may be started once, and stopping it tells the app through its callback
    static class Token extends IMediaProjection.Stub {
        private IMediaProjectionCallback callback;
        private boolean started, stopped;

        @Override
        public synchronized void start(IMediaProjectionCallback cb) {
            if (started) {
                throw new SecurityException("this grant was already used");
            }
            started = true;
            callback = cb;
        }

        @Override
        public void stop() throws RemoteException {
            IMediaProjectionCallback cb;
            synchronized (this) {
                if (!started || stopped) {
                    return;
                }
                stopped = true;
                cb = callback;
            }
            cb.onStop();
        }

        @Override
        public synchronized boolean isValid() {
            return !stopped;
        }

        @Override
        public boolean canProjectAudio() {
            return false;
        }

        @Override
        public boolean canProjectVideo() {
            return true;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        @Override
        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        @Override
        public void registerCallback(IMediaProjectionCallback cb) {
            callback = cb;
        }

        @Override
        public void unregisterCallback(IMediaProjectionCallback cb) {
        }

        @Override
        public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        @Override
        public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {
        }

        @Override
        public int getTaskId() {
            return -1;
        }

        @Override
        public void setTaskId(int taskId) {
        }

        @Override
        public void notifyVirtualDisplayCreated(int displayId) {
        }
    }
}
