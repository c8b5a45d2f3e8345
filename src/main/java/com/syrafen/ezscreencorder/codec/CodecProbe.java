package com.syrafen.ezscreencorder.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * Finds the AVC encoder and tries it at a given size.
 */
public class CodecProbe {
    private static final String MIME_AVC = "video/avc";

    // the first encoder that takes video/avc, or null
    public MediaCodecInfo findAvcEncoder() {
        // The list's order decides which encoder is found first.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MIME_AVC)) {
                    return info;
                }
            }
        }
        return null;
    }

    // configures and starts an encoder at this size and bit rate, then releases it; throws when the encoder refuses
    public void testEncoder(int width, int height, int bitrate) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, width, height);
        // This uses the surface input and 1 s key-frame interval that ScreenRecorder uses. The
        // frame rate is fixed at 30, so rates are not tested.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(MIME_AVC);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The codec is started and stopped without frames. It is released in every case, even
            // when configure throws.
            codec.start();
            codec.stop();
        } finally {
            codec.release();
        }
    }
}
