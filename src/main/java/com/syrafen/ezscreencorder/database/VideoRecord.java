package com.syrafen.ezscreencorder.database;

public class VideoRecord {

    public String getVideoName() {
        throw new UnsupportedOperationException("issue 11");
    }
}
