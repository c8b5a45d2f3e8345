package com.syrafen.ezscreencorder.encoder;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the screen into an MP4: a virtual display of the projection draws into the input
 * surface of an AVC encoder, and, with audio on, an AudioEncoder adds its track to the same
 * MediaMuxer. One drain thread writes the video samples, starts the muxer once every track is
 * added, and at the end releases everything and reports to the callback once.
 */
public class ScreenRecorder {

    private static final String TAG = "ScreenRecorder";
    private static final String MIME_AVC = "video/avc";

    private final int width;
    private final int height;
    private final int bitrate;
    private final int frameRate;
    private final int dpi;
    private final boolean audioEnabled;
    private final MediaProjection projection;
    private final String path;
    private final FirebaseAnalytics analytics;
    private final RecordCallback callback;
    private final Context context;

    private MediaCodec videoCodec;
    private Surface inputSurface;
    private MediaMuxer muxer;
    private VirtualDisplay display;
    private AudioEncoder audioEncoder;
    private boolean audioStarted;
    /**
     * Stays -1 until the encoder's output format arrives.
     */
    private int videoTrack = -1;
    private boolean muxerStarted;
    private boolean stopRequested;
    /**
     * Written by the stopping or audio thread and read by the drain thread.
     */
    private volatile boolean reset;
    private volatile boolean audioFailed;

    public ScreenRecorder(int width, int height, int bitrate, int frameRate, int dpi, boolean audioEnabled,
                          MediaProjection projection, String path, FirebaseAnalytics analytics,
                          RecordCallback callback, Context context) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.dpi = dpi;
        this.audioEnabled = audioEnabled;
        this.projection = projection;
        this.path = path;
        this.analytics = analytics;
        this.callback = callback;
        this.context = context;
    }

    public void start() {
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            AppLog.w(TAG, "cannot create " + path + ": " + e);
            // Nothing else has been created yet, so the recording is reported as unfinished.
            callback.onCompleted(false);
            return;
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // A key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoCodec = MediaCodec.createEncoderByType(MIME_AVC);
            videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            inputSurface = videoCodec.createInputSurface();
            videoCodec.start();
            display = projection.createVirtualDisplay(TAG, width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, inputSurface, null, null);
        } catch (Exception e) {
            AppLog.w(TAG, "video encoder failed to start: " + e);
            // This makes any later requestStop return before it touches the codec.
            stopRequested = true;
            release();
            callback.onError();
            return;
        }

        if (audioEnabled) {
            // Message 201 only announces a failing dequeue; the failure itself comes to onFinished.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    AppLog.w(TAG, "audio encoder message " + msg.what);
                }
            };
            // onFinished is called only when the audio encoder failed
            audioEncoder = new AudioEncoder(analytics, muxer, handler, new AudioEncoder.EndListener() {
                @Override
                public void onFinished() {
                    audioFailed = true;
                    requestStop(false);
                }
            });
            // start() returns 0 on success. Only a started encoder is released in release().
            audioStarted = audioEncoder.start() == 0;
        }
        new Thread(TAG) {
            @Override
            public void run() {
                drain();
            }
        }.start();
    }

    /**
     * Ends the input of both encoders; the drain thread then finishes the file. isReset is true
     * when the service is shutting down: the file is still finished, but nothing is reported and
     * the projection is let go here.
     */
    public void requestStop(boolean isReset) {
        // Locked so a stop from the user and one from an audio failure act only once.
        synchronized (this) {
            if (stopRequested) {
                return;
            }
            stopRequested = true;
            reset = isReset;
        }
        if (audioEncoder != null) {
            audioEncoder.stop();
        }
        // With surface input, this is how end of input is given. The encoder then emits a buffer
        // flagged END_OF_STREAM, which ends drain().
        videoCodec.signalEndOfInputStream();
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean encoderFailed = false;
        boolean writeFailed = false;
        try {
            while (true) {
                // The timeout is 10,000 µs, or 10 ms. Other INFO codes simply loop again.
                int index = videoCodec.dequeueOutputBuffer(info, 10000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Both tracks must be added before the muxer starts, and the audio encoder
                    // writes only once told so by its requestStop().
                    if (audioEncoder == null || awaitAudioTrack()) {
                        // If the audio failed, the muxer never starts. Samples are dropped and
                        // release() returns false.
                        videoTrack = muxer.addTrack(videoCodec.getOutputFormat());
                        muxer.start();
                        muxerStarted = true;
                        if (audioEncoder != null) {
                            audioEncoder.requestStop();
                        }
                    }
                } else if (index >= 0) {
                    ByteBuffer data = videoCodec.getOutputBuffer(index);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // already in the track's format
                        info.size = 0;
                    }
                    // Samples that arrive before the muxer has started are dropped.
                    if (info.size > 0 && muxerStarted) {
                        try {
                            muxer.writeSampleData(videoTrack, data, info);
                        } catch (RuntimeException e) {
                            AppLog.w(TAG, "cannot write " + path + ": " + e);
                            writeFailed = true;
                        }
                    }
                    videoCodec.releaseOutputBuffer(index, false);
                    // The buffer is released before the loop leaves, even on end of stream.
                    if (writeFailed || (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            AppLog.w(TAG, "video encoder failed: " + e);
            encoderFailed = true;
        }

        synchronized (this) {
            // Set here so a late requestStop does not signal a codec that is being released.
            stopRequested = true;
        }
        // Finished only when the muxer stopped cleanly and every write succeeded.
        boolean finished = release() && !writeFailed;
        // On reset nothing is reported, and the projection is stopped here.
        if (reset) {
            projection.stop();
        } else if (encoderFailed || audioFailed) {
            callback.onError();
        } else if (writeFailed && StorageUtils.getFreeSpaceMb(context) <= 0) {
            callback.onStorageFull();
        } else {
            callback.onCompleted(finished);
        }
    }

    /**
     * AudioEncoder.awaitFormatReady() never returns when the encoder failed before its format
     * came, so it waits on a thread of its own, left parked then; false when the audio failed.
     */
    private boolean awaitAudioTrack() {
        Thread waiter = new Thread(TAG + "-audio") {
            @Override
            public void run() {
                audioEncoder.awaitFormatReady();
            }
        };
        // A daemon thread, so a parked waiter does not keep the VM from exiting.
        waiter.setDaemon(true);
        waiter.start();
        try {
            // Checks every 10 ms. The loop ends when the format is ready (the waiter exits) or
            // when the audio failed.
            while (waiter.isAlive() && !audioFailed) {
                waiter.join(10);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The result then depends only on audioFailed.
            Thread.currentThread().interrupt();
        }
        return !audioFailed;
    }

    // releases everything; true when the muxer finished the file
    private boolean release() {
        if (audioEncoder != null) {
            // This may already have run through requestStop.
            audioEncoder.stop();
            if (audioStarted) {
                audioEncoder.release();
            }
        }
        if (display != null) {
            display.release();
        }
        if (videoCodec != null) {
            try {
                // stop() can throw when the codec is in an error state, and release() still has to
                // run.
                videoCodec.stop();
            } catch (RuntimeException e) {
                AppLog.w(TAG, "video encoder failed to stop: " + e);
            }
            videoCodec.release();
        }
        if (inputSurface != null) {
            inputSurface.release();
        }
        boolean finished = false;
        // Stopping a muxer that never started throws, so it is only released in that case.
        if (muxerStarted) {
            try {
                muxer.stop();
                finished = true;
            } catch (RuntimeException e) {
                AppLog.w(TAG, "cannot finish " + path + ": " + e);
            }
        }
        muxer.release();
        return finished;
    }
}
