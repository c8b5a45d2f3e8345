/*
 * Takes a single screenshot through the projection the service shares. requestCapture either
 * starts the consent activity or posts service messages 9 and 13. capture builds an ImageReader at
 * the configured screen size and mirrors the screen into it with a virtual display. On the first
 * image it crops the row padding, saves a JPEG and wakes the thread it was given. release frees
 * the virtual display and the reader and stops the shared projection.
 */
package com.syrafen.ezscreencorder.capture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.syrafen.ezscreencorder.activity.GrantPermissionActivity;
import com.syrafen.ezscreencorder.service.ProjectionSource;
import com.syrafen.ezscreencorder.service.RecorderSettings;
import com.syrafen.ezscreencorder.service.ScreenService;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Takes a screenshot through the shared projection: a virtual display mirrors the screen onto an
 * ImageReader, whose first image is saved as a JPEG in the output folder.
 */
public class ScreenCaptureController implements ScreenCaptureCallback {

    private Context context;
    private ProjectionSource projectionSource;
    private RecorderSettings settings;
    private MediaProjection projection;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;

    public ScreenCaptureController(Context context, ProjectionSource projectionSource, RecorderSettings settings) {
        this.context = context;
        this.projectionSource = projectionSource;
        this.settings = settings;
    }

    @Override
    public void requestCapture() {
        // Without a projection the consent screen is asked first; its answer comes back to the
        // service as the screenshot action, which calls this again.
        if (!projectionSource.hasProjection()) {
            Intent intent = new Intent(context, GrantPermissionActivity.class);
            // NEW_TASK is required to start an activity from a context that is not an activity;
            // CLEAR_TASK replaces any task the consent screen already had.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The goal tells the consent activity which action to send back once access is
            // granted.
            intent.putExtra("goal", "SCREENSHOT");
            context.startActivity(intent);
        } else {
            // hide the menu and the bubble so they are not in the picture, then capture
            ScreenService.serviceHandler.sendEmptyMessage(9);
            ScreenService.serviceHandler.sendEmptyMessage(13);
        }
    }

    @Override
    public void capture(final HandlerThread thread) {
        // With no projection held, nothing is set up and no image will arrive.
        projection = projectionSource.getProjection();
        if (projection == null) {
            return;
        }
        final int width = settings.getScreenWidth();
        final int height = settings.getScreenHeight();
        // The reader holds at most two images. RGBA_8888 uses 4 bytes per pixel, the same size as
        // the ARGB_8888 bitmap the buffer is copied into.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // only the first image is kept
                reader.setOnImageAvailableListener(null, null);
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    save(toBitmap(image, width, height));
                    image.close();
                }
                // notify needs the thread object's monitor; it wakes whoever waits on that object
                // for the capture. quitSafely then ends the looper once pending messages are
                // handled.
                synchronized (thread) {
                    thread.notify();
                }
                thread.quitSafely();
            }
        }, new Handler(thread.getLooper()));
        // The listener is already attached, so the first frame drawn into the reader's surface is
        // caught. AUTO_MIRROR makes the display show the screen's contents.
        virtualDisplay = projection.createVirtualDisplay("screenshot", width, height,
                context.getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, null);
    }

    // rows of the image may be padded past its width; the padding is cut off
    private Bitmap toBitmap(Image image, int width, int height) {
        Image.Plane plane = image.getPlanes()[0];
        // With width 1080 at 4 bytes per pixel, a row is 4320 bytes. A row stride of 4352 leaves
        // 32 bytes of padding, so the padded bitmap is 1080 + 8 = 1088 pixels wide.
        int rowPadding = plane.getRowStride() - plane.getPixelStride() * width;
        Bitmap padded = Bitmap.createBitmap(width + rowPadding / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());
        // Cropping to the first width columns drops the padding pixels, after which the padded
        // copy is recycled.
        Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
        padded.recycle();
        return bitmap;
    }

    // the JPEG is named by its time, in external storage/pf_cat_dir_list
    private void save(Bitmap bitmap) {
        // The folder is made sure of before the file is opened, since opening does not create
        // folders.
        StorageUtils.ensureOutputDirectory(context);
        String name = "screenshot-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(Calendar.getInstance().getTime()) + ".jpg";
        File file = new File(new File(Environment.getExternalStorageDirectory(), settings.getDirectoryList()), name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                // The stream is closed even when compress throws.
                out.close();
            }
            AppLog.i("ScreenCaptureController", "saved " + file);
        } catch (IOException e) {
            AppLog.w("ScreenCaptureController", "cannot save " + file + ": " + e);
        }
        // The bitmap is recycled and the file scanned whether or not the write succeeded.
        bitmap.recycle();
        StorageUtils.scanFile(context, file.getPath());
    }

    @Override
    public void release() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (projection != null) {
            // The field is cleared before the source is stopped, so a second release does not stop
            // it again.
            projection = null;
            projectionSource.stop();
        }
    }
}
