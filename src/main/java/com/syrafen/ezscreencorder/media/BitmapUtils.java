package com.syrafen.ezscreencorder.media;

import android.graphics.Bitmap;

public class BitmapUtils {

    public static String thumbnailFileName(String path) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        throw new UnsupportedOperationException("issue 9");
    }
}
