package com.syrafen.ezscreencorder.media;

import android.content.Context;

import com.syrafen.ezscreencorder.utilities.StorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class MediaFiles {

    public enum FileType {
        JPG
    }

    // refills paths with the folder's JPEG files, by name
    public static void listFiles(File dir, List<String> paths, FileType type) {
        paths.clear();
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
                paths.add(file.getPath());
            }
        }
        Collections.sort(paths);
    }

    // refills entries from paths, each with the worker's cached thumbnail when there is one
    public static void loadEntries(Context context, List<String> paths, List<FileEntry> entries) {
        entries.clear();
        for (String path : paths) {
            entries.add(new FileEntry(path, StorageUtils.findCachedFile(context, BitmapUtils.thumbnailFileName(path))));
        }
    }
}
