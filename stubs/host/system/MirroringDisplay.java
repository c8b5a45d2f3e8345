// Stand-in for the system compositor behind a virtual display made from a screen-capture grant:
// Robolectric creates the display but never draws into its surface. While the display lives, at
// the screen's refresh rate, it posts a frame of the display's size to the surface (see
// EncoderInputSurface). The frame holds what the host renders of the screen: under Robolectric's
// legacy graphics windows draw no pixels, so it is the black of an unlit screen.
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

import java.util.Arrays;

import static org.robolectric.shadow.api.Shadow.invokeConstructor;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(VirtualDisplay.class)
public class MirroringDisplay {
    @RealObject
    private VirtualDisplay virtualDisplay;
    private Thread compositor;

    @Implementation
    protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token,
                                   final Surface surface) {
        invokeConstructor(VirtualDisplay.class, virtualDisplay, from(DisplayManagerGlobal.class, global),
                from(Display.class, display), from(IVirtualDisplayCallback.class, token), from(Surface.class, surface));
        if (surface == null) {
            return;
        }
        final DisplayMetrics size = new DisplayMetrics();
        display.getRealMetrics(size);
        final long frameMs = (long) (1000 / global.getRealDisplay(Display.DEFAULT_DISPLAY).getRefreshRate());
        compositor = new Thread("compositor") {
            @Override
            public void run() {
                int[] frame = new int[size.widthPixels * size.heightPixels];
                Arrays.fill(frame, 0xff000000);
                while (!isInterrupted()) {
                    EncoderInputSurface.post(surface, frame, size.widthPixels, size.heightPixels,
                            System.nanoTime() / 1000);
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
