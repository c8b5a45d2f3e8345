package com.syrafen.ezscreencorder.model;

import android.os.Environment;

import java.io.File;

/**
 * One recording's file: name in a folder under external storage, and what the result notice's
 * buttons do with it.
 */
public class OutputFile {

    public interface OutputFileListener {
        void onReady(String uri);

        void onMissing();
    }

    private final File file;
    private final OutputFileListener listener;

    public OutputFile(String name, String directory, OutputFileListener listener) {
        this.file = new File(new File(Environment.getExternalStorageDirectory(), directory), name);
        this.listener = listener;
    }

    public String getPath() {
        return file.getPath();
    }

    public void share() {
        throw new UnsupportedOperationException("issue 8");
    }

    public void edit() {
        throw new UnsupportedOperationException("issue 8");
    }

    public void delete() {
        throw new UnsupportedOperationException("issue 8");
    }
}
