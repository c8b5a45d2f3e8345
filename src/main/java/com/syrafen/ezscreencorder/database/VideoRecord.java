package com.syrafen.ezscreencorder.database;

/**
 * A video's worked-out length, kept under its file name so the lists need not read it again.
 */
public class VideoRecord {

    /**
     * The file name, which findVideo matches exactly.
     */
    private String videoName;
    private String videoLength;

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(String videoLength) {
        this.videoLength = videoLength;
    }
}
