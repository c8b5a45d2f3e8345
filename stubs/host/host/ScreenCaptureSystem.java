package host;

import android.app.Activity;
import android.app.ActivityOptions;
import android.compat.Compatibility;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * Stands in for the phone's screen-capture side, which Robolectric does not play:
 * - the consent screen behind MediaProjectionManager.createScreenCaptureIntent(): answer() presses
 *   "Start now" and hands the asking activity a projection token, as the system does;
 * - the compositor: a virtual display draws a frame of the screen into the surface it is given
 *   (Compositor, a shadow of VirtualDisplay);
 * - the graphics buffer behind an ImageReader: the drawn frame's pixels become the Image's plane
 *   (GraphicBuffer, a shadow of ImageReader's images), rows padded to 16 pixels as hardware does.
 * Load the shadows with @Config(shadows = {ScreenCaptureSystem.Compositor.class, ScreenCaptureSystem.GraphicBuffer.class}).
 */
public class ScreenCaptureSystem {

    // what the screen shows: a left and a right half in two colours
    public static final int LEFT = 0xff2a6fdb, RIGHT = 0xfff2c14e;
    // the frame last drawn into each surface
    private static final Map<Surface, Bitmap> frames = Collections.synchronizedMap(new WeakHashMap<Surface, Bitmap>());

    // answers the consent screen the activity asked for with "Start now"; returns the granted token
    public static Token answer(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent expected = new MediaProjectionManager(activity).createScreenCaptureIntent();
        if (request == null || !expected.getComponent().equals(request.intent.getComponent())) {
            throw new IllegalStateException("the consent screen was not asked for");
        }
        // the phone requires a projection callback (change 269849258) only of apps targeting 34 or
        // later; Robolectric enables every change
        final int targetSdk = activity.getApplicationInfo().targetSdkVersion;
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != 269849258L || targetSdk >= 34;
            }
        });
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
        public void unregisterCallback(IMediaProjectionCallback callback) { }
        public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
        public void setTaskId(int taskId) { }
        public boolean isValid() { return !stopped; }
        public void notifyVirtualDisplayCreated(int displayId) { }
    }

    @Implements(VirtualDisplay.class)
    public static class Compositor {
        @RealObject VirtualDisplay real;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token, Surface surface) {
            Shadow.invokeConstructor(VirtualDisplay.class, real, from(DisplayManagerGlobal.class, global),
                    from(Display.class, display), from(IVirtualDisplayCallback.class, token), from(Surface.class, surface));
            Point size = new Point();
            display.getRealSize(size);
            Bitmap frame = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            int[] row = new int[size.x];
            for (int x = 0; x < size.x; x++) {
                row[x] = x < size.x / 2 ? LEFT : RIGHT;
            }
            for (int y = 0; y < size.y; y++) {
                frame.setPixels(row, 0, size.x, 0, y, size.x, 1);
            }
            frames.put(surface, frame);
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(frame, 0, 0, null);
            surface.unlockCanvasAndPost(canvas);
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class GraphicBuffer extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Image image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws ClassNotFoundException {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            Bitmap frame = frames.get(reader.getSurface());
            int stride = (frame.getWidth() + 15) / 16 * 16;
            int[] pixels = new int[stride * frame.getHeight()];
            frame.getPixels(pixels, 0, stride, 0, 0, frame.getWidth(), frame.getHeight());
            // laid out as this host's ARGB_8888 bitmaps are in memory (ints in native order), as a
            // phone's RGBA_8888 buffers match its bitmaps' memory
            ByteBuffer buffer = ByteBuffer.allocate(pixels.length * 4);
            buffer.order(ByteOrder.nativeOrder()).asIntBuffer().put(pixels);
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeClass, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass, from(image.getClass(), image),
                    from(int.class, stride * 4), from(int.class, 4), from(ByteBuffer.class, buffer)));
            return planes;
        }
    }
}
