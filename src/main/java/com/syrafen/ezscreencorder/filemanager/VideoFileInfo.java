/*
 * Holds one listed video's name, path, modification date, preformatted size text and icon name.
 * Its natural order compares modification dates oldest first, which is what Collections.sort uses
 * before the list is reversed.
 */
package com.syrafen.ezscreencorder.filemanager;

import java.util.Date;

/**
 * Uses the raw Comparable type, so compareTo takes an Object and casts it.
 */
public class VideoFileInfo implements Comparable {
    private String name;
    private String path;
    private Date date;
    private String iconName;
    private String sizeText;

    public VideoFileInfo(String fileName, String sizeText, Date date, String path, String iconName) {
        this.name = fileName;
        this.sizeText = sizeText;
        this.date = date;
        this.path = path;
        this.iconName = iconName;
    }

    /**
     * Returns a negative value when this file is older than the other, for example one modified
     * earlier in the day.
     */
    public int compareByDate(VideoFileInfo other) {
        return this.date.compareTo(other.date);
    }

    public String getName() {
        return name;
    }

    public String getSizeText() {
        return sizeText;
    }

    public Date getDate() {
        return date;
    }


    @Override
    public int compareTo(Object other) {
        // Any argument that is not a VideoFileInfo throws ClassCastException here.
        return compareByDate((VideoFileInfo) other);
    }

    public String getPath() {
        return path;
    }
}
