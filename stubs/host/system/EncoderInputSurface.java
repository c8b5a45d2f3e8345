// Stand-in for a video encoder's input surface (MediaCodec.createInputSurface and
// signalEndOfInputStream): Robolectric's MediaCodec takes input only through its buffers. Frames
// posted to the surface reach the encoder as YUV 4:2:0 input buffers, converted from the ARGB the
// display drew, as the phone's encoder does; a frame that finds no free buffer is dropped.
package system;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaCodec.class)
public class EncoderInputSurface extends ShadowMediaCodec {
    private static final Map<Surface, EncoderInputSurface> ENCODERS = new ConcurrentHashMap<>();

    @RealObject
    private MediaCodec codec;
    private Surface surface;
    private boolean ended;
    private boolean endQueued;

    /**
     * No state check here, while MediaCodec allows this only after configure and before start.
     */
    @Implementation
    protected Surface createInputSurface() {
        surface = new Surface(new SurfaceTexture(false));
        ENCODERS.put(surface, this);
        return surface;
    }

    // the end goes in with the next free buffer, now or at the next frame
    @Implementation
    protected synchronized void signalEndOfInputStream() {
        ended = true;
        endQueued = queue(null, 0, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    protected void native_release() {
        if (surface != null) {
            ENCODERS.remove(surface);
        }
    }

    // a frame of ARGB pixels drawn into the surface; false when it is not an encoder's
    static boolean post(Surface target, int[] frame, int width, int height, long timeUs) {
        EncoderInputSurface encoder = ENCODERS.get(target);
        if (encoder == null) {
            return false;
        }
        synchronized (encoder) {
            if (!encoder.ended) {
                encoder.queue(frame, width, height, timeUs, 0);
            } else if (!encoder.endQueued) {
                encoder.endQueued = encoder.queue(null, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }
        return true;
    }

    private boolean queue(int[] frame, int width, int height, long timeUs, int flags) {
        int index = codec.dequeueInputBuffer(0);
        if (index < 0) {
            return false;
        }
        ByteBuffer in = codec.getInputBuffer(index);
        if (frame != null) {
            toYuv420(frame, width, height, in);
        }
        codec.queueInputBuffer(index, 0, in.position(), timeUs, flags);
        return true;
    }

    // planar Y, then U and V at half size (BT.601)
    private static void toYuv420(int[] argb, int w, int h, ByteBuffer out) {
        byte[] yuv = new byte[w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)];
        int u = w * h, v = u + ((w + 1) / 2) * ((h + 1) / 2);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    yuv[u++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[v++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        out.put(yuv);
    }
}
