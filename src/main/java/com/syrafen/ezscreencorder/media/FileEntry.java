package com.syrafen.ezscreencorder.media;

/**
 * One image of the screenshot grid: its path and, when the worker has made one, its cached
 * thumbnail's path (else null).
 */
public class FileEntry {

    /**
     * Both paths are fixed at construction. thumbnailPath is null when there is no thumbnail, and
     * callers then fall back to path.
     */
    private final String path;
    private final String thumbnailPath;

    public FileEntry(String path, String thumbnailPath) {
        this.path = path;
        this.thumbnailPath = thumbnailPath;
    }

    public String getPath() {
        return path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
