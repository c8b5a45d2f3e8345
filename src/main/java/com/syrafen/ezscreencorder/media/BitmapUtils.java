package com.syrafen.ezscreencorder.media;

import android.graphics.Bitmap;

public class BitmapUtils {

    // the name of an image's thumbnail in the cache folder
    public static String thumbnailFileName(String path) {
        return "thumb_" + new java.io.File(path).getName();
    }

    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        throw new UnsupportedOperationException("issue 9");
    }
}
