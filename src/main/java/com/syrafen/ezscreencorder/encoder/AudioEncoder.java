/*
 * Captures microphone PCM and encodes it to AAC for a MediaMuxer that other encoders also use.
 * start() prepares the codec and launches two threads. AudioThread reads 1024-byte chunks, queues
 * each one through encodeFrame() and then calls acquireFrame(), which counts a pending frame and
 * wakes DrainThread. DrainThread calls drainEncoder() once per pending frame; the first output
 * format change adds the muxer track and wakes awaitFormatReady() callers, and samples are written
 * only after requestStop(). stop() makes DrainThread drain, queue end of stream and drain until it
 * emerges; release() then joins both threads and frees the codec.
 */
package com.syrafen.ezscreencorder.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrafen.ezscreencorder.utilities.AnalyticsEvents;
import com.syrafen.ezscreencorder.utilities.AppLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioEncoder {

    private static final String TAG = AudioEncoder.class.getSimpleName();
    /**
     * Both locks are static, so every AudioEncoder instance shares them. CAPTURE_LOCK guards the
     * capturing/stopped/pendingFrames handshake, and MUXER_LOCK guards formatReady and
     * stopRequested.
     */
    private static final Object CAPTURE_LOCK = new Object();
    private static final Object MUXER_LOCK = new Object();

    private FirebaseAnalytics analytics;
    private EndListener endListener;

    private MediaCodec codec;
    private final MediaMuxer muxer;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Muxer track from addTrack(); prepare() sets it to -1, and it stays -1 until the first output
     * format change.
     */
    private int trackIndex;
    private Handler handler;

    private DrainThread drainThread = null;
    private AudioThread audioThread = null;

    /**
     * Set once the track is added; a second format change then throws in drainEncoder().
     */
    private boolean formatReady = false;
    /**
     * Until requestStop() sets this, drainEncoder() hands encoded buffers back to the codec
     * without writing them.
     */
    private boolean stopRequested = false;
    /**
     * Set by encodeFrame() when it queues end of stream, so drainEncoder() keeps polling through
     * timeouts instead of giving up.
     */
    private volatile boolean eosQueued = false;

    /**
     * capturing runs from start() until EOS leaves the codec or DrainThread exits. stopped is set
     * by stop() and ends both AudioThread's read loop and DrainThread's waiting.
     */
    private volatile boolean capturing, stopped;
    /**
     * Number of acquireFrame() calls that DrainThread has not yet turned into a drain; changed
     * only under CAPTURE_LOCK.
     */
    private volatile int pendingFrames;

    /**
     * AudioThread tries these in order and uses the first source whose AudioRecord reaches
     * STATE_INITIALIZED.
     */
    private final int[] audioSources = {
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
    };

    /**
     * Timestamp of the last written sample; currentTimeUs() never returns less, so muxer
     * timestamps do not go backwards.
     */
    public long lastPresentationUs = 0;

    public AudioEncoder(FirebaseAnalytics analytics, MediaMuxer muxer,
                        Handler handler, EndListener listener) {
        this.muxer = muxer;
        this.handler = handler;
        this.analytics = analytics;
        endListener = listener;
    }

    /**
     * Walks the device codec list and returns the first encoder that declares mimeType, compared
     * case-insensitively, or null when none does; each type it inspects is logged.
     */
    private static final MediaCodecInfo findEncoder(String mimeType) {
        AppLog.logDebug(TAG, "selectAudioCodec:");

        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                AppLog.logInfo(TAG, "supportedType:" + codecInfo.getName() + ",MIME=" + types[j]);
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Wakes every thread in awaitFormatReady(), as all encoders share the lock; this must run only
     * after addTrack() has set trackIndex.
     */
    private void markFormatReady() {
        synchronized (MUXER_LOCK) {
            formatReady = true;
            MUXER_LOCK.notifyAll();
        }
    }

    /**
     * Pulls output until one of these happens: six empty polls in a row, the format is reported, a
     * sample is held back, EOS appears, or capturing turns false. Each poll waits up to 10 ms.
     */
    private void drainEncoder() {
        if (muxer == null) {
            AppLog.logWarning(TAG, "muxer is unexpectedly null");
            throw new NullPointerException("muxer is unexpectedly null");
        }

        final int TIMEOUT_USEC = 10000;
        ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
        int outputBufferIndex;
        int drainTimes = 0;
        int readTimes = 0;
        do {
            try {
                outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            } catch (Exception e) {
                // A throwing dequeue is retried after 10 ms, but only while capturing stays true.
                // On the twelfth consecutive failure (drainTimes past 10), message 201 goes to the
                // handler and the exception reaches the thread's uncaught handler. drainTimes
                // resets only after a real output buffer.
                try{
                    AppLog.logWarning(TAG, "IllegalStateException upon dequeueOutputBuffer !!");
                    if(drainTimes > 10){
                        handler.obtainMessage(201, null).sendToTarget();
                        throw e;
                    }else{
                        drainTimes++;
                        Thread.sleep(10);
                        continue;
                    }
                }catch (InterruptedException ies){
                    continue;
                }
            }

            AppLog.logVerbose(TAG, "Audio dequeue output buffer:" + outputBufferIndex);
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Once EOS is queued, keep waiting for the encoder to emit it
                if(eosQueued){
                    continue;
                }else if(++readTimes > 5){
                    break;
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                AppLog.logVerbose(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                // The cached array is stale after this signal, so it is fetched again before any
                // index is used.
                encoderOutputBuffers = codec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                AppLog.logVerbose(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                if (formatReady) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = codec.getOutputFormat();

                // addTrack() must precede markFormatReady() so woken threads see a valid
                // trackIndex; the drain ends here and the next pending frame resumes output.
                trackIndex = muxer.addTrack(newFormat);
                markFormatReady();
                break;
            } else if (outputBufferIndex < 0) {
                AppLog.logWarning(TAG, "drain:unexpected result from encoder#dequeueOutputBuffer: "
                        + outputBufferIndex);
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[outputBufferIndex];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer "
                            + outputBufferIndex + " was null");
                }

                // Codec-specific data is already carried by the output format, so zeroing size
                // skips the write while the buffer is still released below.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    AppLog.logDebug(TAG, "drain:BUFFER_FLAG_CODEC_CONFIG");
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    // After stop() the output is still drained and released, but not written.
                    if (!stopped) {
                        if (!isStopRequested()) {
                            AppLog.logWarning(TAG, "drain: Muxer not ready, wait...");
                            // This buffer is released here because the break skips the release
                            // below.
                            codec.releaseOutputBuffer(outputBufferIndex, false);
                            break;
                        }

                        // The codec's timestamp is replaced with currentTimeUs(), which is never
                        // below lastPresentationUs.
                        bufferInfo.presentationTimeUs = currentTimeUs();
                        muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                        lastPresentationUs = bufferInfo.presentationTimeUs;
                    }
                    readTimes = 0;
                }
                codec.releaseOutputBuffer(outputBufferIndex, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // No output follows EOS; clearing capturing also ends the do-while.
                    capturing = false;
                    AppLog.logDebug(TAG, "drain: detect EOS leave while loop");
                    break;
                }
                drainTimes = 0;
            }
        } while (capturing);
    }

    /**
     * Returns 0 once prepare() has returned and the threads are running. It returns -1 after a
     * prepare() exception, by which time stop(), the analytics report and onFinished() have run.
     * Threads are created only when their fields are null, which release() restores.
     */
    protected int start(){
        try {
            prepare();
        } catch (Exception e) {
            e.printStackTrace();
            stop();
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            AnalyticsEvents.logAudioEncodeError(analytics, stringWriter.toString());
            endListener.onFinished();
            return -1;
        }

        // Shared by both threads: an exception such as AudioThread finding no AudioRecord, or
        // drainEncoder() rethrowing, leads to stop(), an analytics report with the stack trace,
        // and onFinished().
        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                  System.out.println("Uncaught exception: " + throwable);
                  throwable.printStackTrace();
                  stop();
                  StringWriter stringWriter = new StringWriter();
                  throwable.printStackTrace(new PrintWriter(stringWriter));
                  AnalyticsEvents.logAudioEncodeError(analytics, stringWriter.toString());
                  endListener.onFinished();
            }
        };

        // capturing is set before the threads start, so AudioThread sees it on its first check
        synchronized (CAPTURE_LOCK) {
            capturing = true;
            stopped = false;
            CAPTURE_LOCK.notifyAll();
        }

        if (drainThread == null) {
            drainThread = new DrainThread();
            drainThread.setUncaughtExceptionHandler(handler);
            drainThread.start();
        }

        if (audioThread == null) {
            audioThread = new AudioThread();
            audioThread.setUncaughtExceptionHandler(handler);
            audioThread.start();
        }

        return 0;
    }

    /**
     * Copies input into the next free codec input buffer with the given timestamp; if none frees
     * up within 10 ms, the frame is dropped. Nothing is queued once capturing is false.
     */
    protected void encodeFrame(ByteBuffer input, int length, long presentationTimeUs) {
        if(!capturing){
            AppLog.logInfo(TAG, "encode: detect stop capture signal (mIsCapturing = false) ");
            return;
        }

        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        final int TIMEOUT_USEC = 10000;
        int inputBufferIndex = codec.dequeueInputBuffer(TIMEOUT_USEC);
        AppLog.logDebug(TAG, "Audio dequeue input buffer:" + inputBufferIndex);
        if(inputBufferIndex >= 0){
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            ((Buffer) inputBuffer).clear();
            // put() consumes input from its position to its limit; input is null on the
            // end-of-stream call, leaving the cleared buffer empty.
            if(input != null){
                inputBuffer.put(input);
            }

            // A length of zero or less queues an empty buffer flagged end of stream instead of
            // data; sendEndOfStream() relies on this.
            if(length <= 0){
                eosQueued = true;
                AppLog.logDebug(TAG, "encode : send BUFFER_FLAG_END_OF_STREAM");
                codec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                codec.queueInputBuffer(inputBufferIndex, 0, length, presentationTimeUs, 0);
            }
        }
    }

    /**
     * Resets per-session flags, then configures and starts an AAC-LC encoder at 44100 Hz mono and
     * 64000 bit/s, matching AudioThread's capture settings. findEncoder() only checks that some
     * AAC encoder exists, since the codec is created by type; if none exists, this returns without
     * creating one.
     */
    protected void prepare() throws IOException {
        formatReady = false;
        stopRequested = false;
        AppLog.logDebug(TAG, "prepare:");
        trackIndex = -1;

        MediaCodecInfo encoderInfo = findEncoder(MediaFormat.MIMETYPE_AUDIO_AAC);
        if(encoderInfo == null){
            Log.e(TAG, "Unable to find an appropriate codec for " + MediaFormat.MIMETYPE_AUDIO_AAC);
            return;
        }

        AppLog.logInfo(TAG, "selected codec: " + encoderInfo.getName());
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

        AppLog.logInfo(TAG, "format: " + format);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        bufferInfo = new MediaCodec.BufferInfo();
        codec.start();
        AppLog.logInfo(TAG, "prepare finishing");
    }

    /**
     * Setting this flag is what lets drainEncoder() start writing samples to the muxer.
     */
    public void requestStop(){
        synchronized (MUXER_LOCK){
            stopRequested = true;
        }
    }

    public boolean isStopRequested(){
        synchronized (MUXER_LOCK){
            return stopRequested;
        }
    }

    /**
     * Blocks until this encoder has added its muxer track; an interrupt is printed and waiting
     * resumes. Because MUXER_LOCK is shared, another encoder's notifyAll can wake it, but the loop
     * re-checks this instance's formatReady.
     */
    public void awaitFormatReady(){
        synchronized (MUXER_LOCK){
            while(!formatReady){
                try {
                    MUXER_LOCK.wait();
                } catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only the first call while capturing sets stopped and wakes DrainThread for its final drain
     * and end of stream. Calls before start() or after capture has ended do nothing.
     */
    public void stop(){
        AppLog.logDebug(TAG, "stop");
        synchronized (CAPTURE_LOCK){
            if(capturing && !stopped){
                stopped = true;
                CAPTURE_LOCK.notifyAll();
            }
        }
    }

    /**
     * Gives each thread up to 1.5 s to finish, then stops and frees the codec, logging any failure
     * there; it expects start() to have created both threads. Clearing the thread fields lets a
     * later start() create new ones.
     */
    protected void release(){
        try {
            drainThread.join(1500);
            audioThread.join(1500);
        } catch (InterruptedException e){
            e.printStackTrace();
        }
        Log.d(TAG, "release");
        capturing = false;
        stopRequested = false;
        audioThread = null;
        drainThread = null;
        if(codec != null){
            try {
                codec.stop();
                codec.release();
                codec = null;
            } catch (Exception e){
                Log.e(TAG, "failed releasing MediaCodec", e);
            }
        }
    }

    /**
     * Only while capturing and not stopped does this count one pending frame, wake DrainThread and
     * return true; otherwise it returns false and nothing changes.
     */
    public boolean acquireFrame(){
        boolean result = false;
        synchronized (CAPTURE_LOCK) {
            if (capturing && !stopped) {
                result = true;
                pendingFrames++;
                CAPTURE_LOCK.notifyAll();
            }
        }
        return result;
    }

    /**
     * Queues the empty end-of-stream buffer at the current time; eosQueued then keeps
     * drainEncoder() polling until EOS comes out.
     */
    protected void sendEndOfStream() {
        AppLog.logDebug(TAG, "sending EOS to encoder");
        encodeFrame(null, 0, currentTimeUs());
    }

    /**
     * Example: the clock gives 900 µs while lastPresentationUs is 1000, so 100 is added and 1000
     * is returned; a clock value of 1000 or more is returned as is.
     */
    public long currentTimeUs() {
        long currentTimestampUs;
        synchronized (CAPTURE_LOCK) {
            currentTimestampUs = System.nanoTime() / 1000L;
        }

        if (currentTimestampUs < lastPresentationUs) {
            currentTimestampUs += lastPresentationUs - currentTimestampUs;
        }

        return currentTimestampUs;
    }

    /**
     * Called when start() fails or a worker thread dies from an uncaught exception.
     */
    public interface EndListener{
        void onFinished();
    }

    /**
     * Consumer side of the pendingFrames handshake, running at urgent-audio priority.
     */
    private class DrainThread extends Thread {
        @Override
        public void run(){
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            boolean isStop = false;

            synchronized (CAPTURE_LOCK) {
                stopped = false;
                pendingFrames = 0;
                CAPTURE_LOCK.notify();
            }
            for(;;) {
                // Wait for a pending frame or a stop request
                synchronized (CAPTURE_LOCK) {
                    // Takes at most one pending frame per pass and waits only when there is
                    // neither a frame nor a stop; after a wake-up, continue re-reads the state
                    // under the lock.
                    isStop = stopped;
                    boolean isPending = pendingFrames > 0;
                    if (isPending) {
                        pendingFrames--;
                    }
                    if (!isStop) {
                        if (!isPending) {
                            try {
                                CAPTURE_LOCK.wait();
                                continue;
                            } catch (InterruptedException ie) {
                                // An interrupt leaves the loop without the final drain or end of
                                // stream.
                                break;
                            }
                        }
                    }
                }
                if (isStop) {
                    AppLog.logDebug(TAG, "\"Main thread: Detect Request Stop..proceed last drain and release");
                    // The first drain flushes queued output, and after EOS is queued the second
                    // drain keeps polling until EOS emerges.
                    drainEncoder();
                    sendEndOfStream();
                    drainEncoder();
                    break;
                } else {
                    drainEncoder();
                }
            }
            AppLog.logDebug(TAG, "Main thread: Exiting");
            // Marks capture over so that later acquireFrame() and stop() calls do nothing.
            synchronized (CAPTURE_LOCK) {
                stopped = true;
                capturing = false;
            }
        }
    }

    /**
     * Producer side: owns the AudioRecord, starting, stopping and releasing it on this thread.
     */
    private class AudioThread extends Thread {
        @Override
        public void run(){
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            int minBufferSize = AudioRecord.getMinBufferSize(44100,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            // Example: a minimum of 30000 bytes exceeds 25600, so the size becomes (29 + 1) × 1024
            // × 2 = 61440.
            int bufferSize = 1024 * 25;
            if (bufferSize < minBufferSize)
                bufferSize = ((minBufferSize / 1024) + 1) * 1024 * 2;

            AudioRecord audioRecord = null;

            for(final int source : audioSources) {
                try {
                    audioRecord = new AudioRecord(source, 44100,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    if (audioRecord != null && audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        audioRecord.release();
                        audioRecord = null;
                    }
                } catch (final Exception e) {
                    audioRecord = null;
                }
                if (audioRecord != null) break;
            }

            if(audioRecord == null){
                AppLog.logWarning(TAG, "failed to initialize AudioRecord");
                // Thrown on this thread, so the uncaught handler set in start() stops the encoder
                // and reports the error.
                throw new IllegalStateException("failed to initialize AudioRecord");
            }

            // If capture has already ended, the record is released without recording.
            if(capturing){
                final int BUFFER_SIZE = 1024;
                final ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);

                try{
                    audioRecord.startRecording();

                    for(;!stopped;){
                        ((Buffer) buffer).clear();
                        // 1024 bytes hold 512 mono 16-bit samples, about 11.6 ms at 44100 Hz. This
                        // read leaves the buffer position unchanged, so position() and flip() set
                        // the limit to the byte count and the position to 0 for encodeFrame()'s
                        // put().
                        int result = audioRecord.read(buffer, BUFFER_SIZE);
                        if(result > 0){
                            ((Buffer) buffer).position(result);
                            ((Buffer) buffer).flip();
                            // Each chunk gets a wall-clock timestamp, then acquireFrame() prompts
                            // one drain.
                            encodeFrame(buffer, result, currentTimeUs());
                            acquireFrame();
                        } else {
                            AppLog.logDebug(TAG, "audio record read nothing");
                            try {
                                // An empty or failed read waits 10 ms; an interrupt is printed and
                                // the thread's interrupt flag is set again.
                                sleep(10);
                            }catch (InterruptedException e){
                                e.printStackTrace();
                                currentThread().interrupt();
                            }
                        }
                    }

                    acquireFrame();
                }finally {
                    // The finally block stops and releases the AudioRecord even when encodeFrame()
                    // throws.
                    AppLog.logDebug(TAG, "audioRecord stop");
                    try{
                        if(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
                            audioRecord.stop();
                        }
                    }catch (Exception e){
                    }
                    AppLog.logDebug(TAG, "audioRecord release");
                    audioRecord.release();
                }
            } else {
                audioRecord.release();
            }
            AppLog.logDebug(TAG, "AudioThread:finished");
        }
    }
}
