/*
 * Builds thumbnails in the background for JPG files in the configured recording directory. A
 * single-thread scheduled executor runs a scan at once and then every 5000 ms. Each scan is
 * skipped while the recorder is recording; otherwise it queues every JPG whose thumbnail key has
 * no cached file. A separate WorkerThread drains that queue and waits on its own monitor when the
 * queue is empty; the scan wakes it with notify, or starts a new thread. release cancels the
 * schedule, stops the executor, interrupts and joins the worker, and then drops the recorder and
 * context.
 */
package com.syrafen.ezscreencorder.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.syrafen.ezscreencorder.media.BitmapUtils;
import com.syrafen.ezscreencorder.media.MediaFiles;
import com.syrafen.ezscreencorder.encoder.Recorder;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A worker class to handle the not too urgent computation work.
 */
public class BackgroundWorker {

    /**
     * Scans run one at a time on this single thread, so checkFiles never overlaps itself.
     */
    private ScheduledExecutorService executor;
    /**
     * Handle to the current periodic scan; scheduleRoutine replaces it and release cancels it.
     */
    private ScheduledFuture<?> checkTask;
    /**
     * Also serves as the monitor for the worker's wait and the scan's notify; it is replaced with
     * a fresh thread once the old one has terminated.
     */
    private WorkerThread worker;
    /**
     * Filled by the scan thread and drained by the worker thread, hence a concurrent queue. A file
     * can be offered twice if a second scan runs before its thumbnail is saved, because only the
     * cache is checked.
     */
    private ConcurrentLinkedQueue<String> pendingFiles = new ConcurrentLinkedQueue<>();
    /**
     * Scratch list, cleared and refilled by each scan.
     */
    private List<String> scannedFiles = new ArrayList<>();
    private Recorder recorder;
    private Context context;

    // check 5 sec per round
    private Runnable routineCheck = new Runnable() {
        @Override
        public void run() {
            AppLog.i("BackgroundWorker", "routine check...");
            // Runs on the executor thread, so an interrupt from cancel(true) or shutdownNow is
            // visible to checkFiles through Thread.currentThread().
            checkFiles();
        }
    };

    /**
     * Nothing runs yet; the worker stays unstarted until a scan finds work, and scanning starts
     * with startRoutine.
     */
    BackgroundWorker(Context context, Recorder recorder) {
        executor = Executors.newSingleThreadScheduledExecutor();
        this.recorder = recorder;
        worker = new WorkerThread();
        this.context = context;
    }

    // re-pick schedule
    private void scheduleRoutine(long time) {
        // Scheduling on a shut-down executor throws RejectedExecutionException, so after release
        // this call does nothing.
        if (!executor.isTerminated() && !executor.isShutdown()) {
            // A zero or negative interval is ignored and the existing schedule stays in place.
            if (time > 0) {
                if (checkTask != null) {
                    // cancel(true) interrupts a scan in progress, which returns at its next
                    // isInterrupted check, so two periodic scans never stack.
                    checkTask.cancel(true);
                }
                // Initial delay 0 means an immediate rescan: interruptWorker(false) scans right
                // away, then every 5000 ms.
                checkTask = executor.scheduleAtFixedRate(routineCheck, 0, time, TimeUnit.MILLISECONDS);
            }
        }
    }

    // collect files, picks the unprocessed
    private void checkFiles() {
        // While recording, no files are listed and no worker is woken, so thumbnail work waits
        // until the recording ends.
        if (!recorder.isRecording()) {
            scannedFiles.clear();
            String directory = RecorderSettings.getInstance(context).getDirectoryList();
            String path = Environment.getExternalStorageDirectory().toString() + "/" + directory;
            // Collects JPG paths under that directory into scannedFiles.
            MediaFiles.listFiles(new File(path), scannedFiles, MediaFiles.FileType.JPG);

            for (String filename : scannedFiles) {
                // Checked per file so a cancelled scan stops between files; anything already
                // offered stays queued.
                if (Thread.currentThread().isInterrupted()) {
                    AppLog.i("BackgroundWorker", "current thread is interrupted");
                    return;
                }
                // The same key is used when saving in saveThumbnail, so once a thumbnail is cached
                // the file is not queued again.
                String key = BitmapUtils.thumbnailFileName(filename);
                // going to be put into cache
                if (TextUtils.isEmpty(StorageUtils.findCachedFile(context, key))) {
                    AppLog.i("BackgroundWorker", "offer object to queue" + filename);
                    pendingFiles.offer(filename);
                }
            }
            if (!pendingFiles.isEmpty()) {
                // notify is legal only while holding the worker's monitor, which is the same
                // object the worker waits on in run.
                synchronized (worker) {
                    if (worker.isAlive()) {
                        AppLog.i("BackgroundWorker", "worker alive");
                        worker.notify();
                    } else {
                        AppLog.i("BackgroundWorker", "worker is dead, new worker");
                        // a finished thread cannot be started again
                        if (worker.getState() == Thread.State.TERMINATED) {
                            worker = new WorkerThread();
                        }
                        worker.start();
                    }
                }
            }
        }
    }

    // blocks until the worker thread has finished
    private void waitWorkerEnd() {
        AppLog.i("BackgroundWorker", "waitWorkerEnd");
        // If the worker was never started or has already finished, there is nothing to wait for.
        synchronized (worker) {
            //thread is already dead
            if (!worker.isAlive()) {
                return;
            }
        }
        try {
            // Blocks the caller until run exits, which it does after the interrupt sent by
            // interruptWorker.
            worker.join();
        } catch (InterruptedException e) {
            // An interrupt of the calling thread ends the wait early, and the worker may still be
            // running afterwards.
            e.printStackTrace();
        }
        // now thread is dead
    }

    /**
     * Reads pendingFiles and context of the enclosing worker object.
     */
    private class WorkerThread extends Thread {

        /**
         * Decodes with a 256 by 256 sampling target and saves under the thumbnail key; recycle
         * frees the bitmap's pixel memory once it is saved.
         */
        public void saveThumbnail(String path) {
            Bitmap bmp = BitmapUtils.decodeSampledBitmap(path, 256, 256);
            // an unreadable image decodes to null and gets no thumbnail
            if (bmp == null) {
                return;
            }
            StorageUtils.saveBitmap(context, BitmapUtils.thumbnailFileName(path), bmp);
            bmp.recycle();
        }

        @Override
        public void run() {
            while (true) {
                // With nothing to do, the thread waits on its own monitor; continue re-checks the
                // queue after each wake-up.
                if (pendingFiles.isEmpty()) {
                    try {
                        AppLog.i("BackgroundWorker", "worker go to sleep");
                        synchronized (this) {//acquire monitor object's lock
                            wait();//suspend and release lock, can only invoked from within synchronized code
                            continue;
                        }
                    } catch (InterruptedException ignored) {
                        AppLog.i("BackgroundWorker", "worker isInterrupted from sleep");
                        // wait clears the interrupt flag when it throws; setting it again lets the
                        // check below end the loop.
                        Thread.currentThread().interrupt();
                    }
                }
                // Also catches an interrupt that arrives while thumbnails are being saved; files
                // still queued remain for a later worker.
                if (Thread.currentThread().isInterrupted()) {
                    AppLog.i("BackgroundWorker", "worker isInterrupted");
                    AppLog.i("BackgroundWorker", "worker die");
                    break;
                }
                AppLog.i("BackgroundWorker", "worker alive");
                // poll removes the file, so a failed decode is not retried until a later scan
                // offers it again.
                saveThumbnail(pendingFiles.poll());
            }
        }
    }

    /**
     * First scan runs immediately, then every 5000 ms on the executor thread.
     */
    public void startRoutine() {
        // start routine check after 0 sec and check intervally
        checkTask = executor.scheduleAtFixedRate(routineCheck, 0, 5000, TimeUnit.MILLISECONDS);
    }

    // interrupt
    public void interruptWorker(boolean stopRoutine) {
        // The class lock keeps this from interleaving with the shutdown section of release.
        synchronized (BackgroundWorker.class) {// lock the class
            // reschedule immediately
            if (!stopRoutine) {
                // Example: with the worker interrupted mid-queue, the immediate rescan finds the
                // files still uncached and queues them again. The dead worker is then replaced,
                // because it is TERMINATED.
                scheduleRoutine(5000);
            }
            synchronized (worker) {
                if (worker.isAlive()) {
                    AppLog.i("BackgroundWorker", "interrupt worker");
                    // Wakes the worker from wait, or is seen at its next isInterrupted check after
                    // the current thumbnail.
                    worker.interrupt();
                }
            }
        }
    }

    // graceful shutdown
    public void release() {
        AppLog.i("BackgroundWorker", "release");
        synchronized (BackgroundWorker.class) {
            // Stops further periodic scans before the executor itself is shut down.
            if (checkTask != null) {
                checkTask.cancel(true);
            }
            // shutdownNow interrupts a running scan; the scan stops at its next isInterrupted
            // check, and is waited for so it cannot start a worker or read what is cleared below.
            executor.shutdownNow();
        }
        try {
            // Waits at most one second; the result is not checked, and teardown continues either
            // way.
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // true, so no new schedule is attempted on the executor that was just shut down.
        interruptWorker(true);
        waitWorkerEnd();
        pendingFiles.clear();
        scannedFiles.clear();
        // Dropping these references lets the recorder and the service context be reclaimed; the
        // object is not usable afterwards.
        recorder = null;
        context = null;
    }
}
