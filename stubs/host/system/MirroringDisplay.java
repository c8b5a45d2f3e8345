// Stand-in for the system compositor behind a virtual display made from a screen-capture grant:
// Robolectric creates the display but never draws into its surface. While the display lives, at
// the screen's refresh rate, it posts the screen's frame, at the display's size, to whatever surface
// the display was given: an encoder's input surface (see EncoderInputSurface) or an ImageReader's,
// whose images then hold the frame (see GraphicBuffer). Under Robolectric's legacy graphics windows
// draw no pixels, so the screen shows a left and a right half in two colours.
package system;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.shadow.api.Shadow.invokeConstructor;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(VirtualDisplay.class)
public class MirroringDisplay {
    // what the screen shows: a left and a right half in two colours
    public static final int LEFT = 0xff2a6fdb, RIGHT = 0xfff2c14e;
    // the frame last posted to each surface that is not an encoder's
    static final Map<Surface, int[]> FRAMES = Collections.synchronizedMap(new WeakHashMap<Surface, int[]>());

    @RealObject
    private VirtualDisplay virtualDisplay;
    private Thread compositor;

    @Implementation
    protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token,
                                   final Surface surface) {
        invokeConstructor(VirtualDisplay.class, virtualDisplay, from(DisplayManagerGlobal.class, global),
                from(Display.class, display), from(IVirtualDisplayCallback.class, token), from(Surface.class, surface));
        // A surface given later through setSurface never receives frames here, unlike the
        // platform, which mirrors into it.
        if (surface == null) {
            return;
        }
        final DisplayMetrics size = new DisplayMetrics();
        display.getRealMetrics(size);
        // The frame period is truncated to whole milliseconds: 60 Hz gives 16 ms, a little faster
        // than the screen.
        final long frameMs = (long) (1000 / global.getRealDisplay(Display.DEFAULT_DISPLAY).getRefreshRate());
        compositor = new Thread("compositor") {
            @Override
            public void run() {
                int width = size.widthPixels;
                int[] frame = new int[width * size.heightPixels];
                for (int i = 0; i < frame.length; i++) {
                    frame[i] = i % width < width / 2 ? LEFT : RIGHT;
                }
                while (!isInterrupted()) {
                    if (!EncoderInputSurface.post(surface, frame, width, size.heightPixels, System.nanoTime() / 1000)) {
                        FRAMES.put(surface, frame);
                        surface.unlockCanvasAndPost(surface.lockCanvas(null));
                    }
                    try {
                        sleep(frameMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        compositor.setDaemon(true);
        compositor.start();
    }

    @Implementation
    protected void release() {
        if (compositor != null) {
            compositor.interrupt();
            try {
                compositor.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        reflector(VirtualDisplayReflector.class, virtualDisplay).release();
    }

    @ForType(VirtualDisplay.class)
    interface VirtualDisplayReflector {
        @Direct
        void release();
    }
}
