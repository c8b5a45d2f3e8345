package com.syrafen.ezscreencorder.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapUtils {

    // the cache name of an image's thumbnail; the prefix keeps it apart from the video thumbnails
    // ("name.jpg") in the same cache folder
    public static String thumbnailFileName(String path) {
        // Only the file name is kept, so two images with the same name in different folders share
        // one thumbnail.
        return "thumb_" + new File(path).getName();
    }

    // decodes the image scaled down by a power of two while it stays at least width x height
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Example: a 4000x3000 image for 500x500 gets sample size 4 (1000x750), since 8 would give
        // a height of 375. An unreadable file leaves the sample size at 1.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // Returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }
}
