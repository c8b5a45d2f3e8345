package com.syrafen.ezscreencorder.model;

import android.os.Environment;

import java.io.File;

/**
 * One recording's file: name in a folder under external storage, and what the result notice's
 * buttons do with it.
 */
public class OutputFile {

    public interface OutputFileListener {
        void onReady(String path);

        void onOpenFileBrowser();
    }

    private final File file;
    private final OutputFileListener listener;

    public OutputFile(String name, String directory, OutputFileListener listener) {
        // Example: name "a.mp4" in directory "Rec" gives <external storage>/Rec/a.mp4.
        this.file = new File(new File(Environment.getExternalStorageDirectory(), directory), name);
        this.listener = listener;
    }

    public String getPath() {
        return file.getPath();
    }

    // hands the path on when the file is there, and the file browser otherwise
    public void share() {
        // A file that is no longer there sends the user to the browser instead of sharing.
        if (file.isFile()) {
            listener.onReady(file.getPath());
        } else {
            listener.onOpenFileBrowser();
        }
    }

    // trimming and renaming are done in the file browser
    public void edit() {
        // Always opens the browser, whether or not the file exists.
        listener.onOpenFileBrowser();
    }

    public void delete() {
        file.delete();
    }
}
