package com.syrafen.ezscreencorder.media;

public class FileEntry {

    public String getPath() {
        throw new UnsupportedOperationException("issue 11");
    }
}
