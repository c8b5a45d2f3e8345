package com.syrafen.ezscreencorder.media;

import android.content.Context;

import java.io.File;
import java.util.List;

public class MediaFiles {

    public enum FileType {
        JPG
    }

    public static void listFiles(File dir, List<String> paths, FileType type) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static void loadEntries(Context context, List<String> paths, List<FileEntry> entries) {
        throw new UnsupportedOperationException("issue 11");
    }
}
