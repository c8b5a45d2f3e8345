// Stand-in for the graphics buffer behind an ImageReader's images: Robolectric's images have no
// pixels. An image holds the frame the compositor (MirroringDisplay) last posted to the reader's
// surface, in one plane whose rows are padded to 16 pixels as hardware does.
package system;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class GraphicBuffer extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Image image;

    /**
     * numPlanes and format are ignored, so there is always one plane of 4-byte pixels, while a
     * YUV_420_888 reader gets three planes.
     */
    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws ClassNotFoundException {
        ImageReader reader = ReflectionHelpers.getField(image, "this$0");
        int[] frame = MirroringDisplay.FRAMES.get(reader.getSurface());
        int width = reader.getWidth(), height = reader.getHeight(), stride = (width + 15) / 16 * 16;
        int[] pixels = new int[stride * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(frame, y * width, pixels, y * stride, width);
        }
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
