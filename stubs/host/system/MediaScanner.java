// Stand-in for the phone's media scanner (MediaScannerConnection.scanFile): Robolectric's only
// notes the paths. This one also enters each existing file in the media index, one id per path,
// and answers the caller on the main thread with its content URI (null for a missing file).
package system;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(MediaScannerConnection.class)
public class MediaScanner extends ShadowMediaScannerConnection {
    private static final Map<String, Long> INDEX = new ConcurrentHashMap<>();
    private static final AtomicLong LAST_ID = new AtomicLong();

    @Implementation
    protected static void scanFile(Context context, final String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, null);
        for (final String path : paths) {
            final Uri uri = enter(path);
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onScanCompleted(path, uri);
                    }
                });
            }
        }
    }

    private static Uri enter(String path) {
        if (!new File(path).isFile()) {
            INDEX.remove(path);
            return null;
        }
        Long id = INDEX.get(path);
        if (id == null) {
            id = LAST_ID.incrementAndGet();
            INDEX.put(path, id);
        }
        // Only .mp4 and .jpg get their own table, so a .png lands under files here, not under
        // images as on a phone.
        String name = path.toLowerCase();
        Uri table = name.endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : name.endsWith(".jpg") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
        return ContentUris.withAppendedId(table, id);
    }
}
