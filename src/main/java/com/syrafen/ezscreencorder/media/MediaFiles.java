package com.syrafen.ezscreencorder.media;

import android.content.Context;

import com.syrafen.ezscreencorder.utilities.StorageUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MediaFiles {

    /**
     * The lowercased constant name gives the extension: JPG matches ".jpg".
     */
    public enum FileType {
        JPG
    }

    // refills paths with the folder's files of that type, newest first; a missing folder leaves it empty
    public static void listFiles(File dir, List<String> paths, FileType type) {
        // Clearing first means a missing or unreadable folder leaves no stale entries behind.
        paths.clear();
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be read.
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Compares b to a, so the newest file comes first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        String extension = "." + type.name().toLowerCase(Locale.US);
        for (File file : files) {
            // Matching ignores case, so "A.JPG" is kept; folders are skipped.
            if (file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(extension)) {
                paths.add(file.getPath());
            }
        }
    }

    // refills entries from paths, each with the worker's cached thumbnail when there is one
    public static void loadEntries(Context context, List<String> paths, List<FileEntry> entries) {
        entries.clear();
        for (String path : paths) {
            // Entries keep the order of paths. The thumbnail is null when it is not in the cache.
            entries.add(new FileEntry(path, StorageUtils.findCachedFile(context, BitmapUtils.thumbnailFileName(path))));
        }
    }
}
