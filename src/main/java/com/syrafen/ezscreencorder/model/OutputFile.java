package com.syrafen.ezscreencorder.model;

public class OutputFile {

    public interface OutputFileListener {
        void onReady(String uri);

        void onMissing();
    }

    public OutputFile(String name, String directory, OutputFileListener listener) {
    }

    public String getPath() {
        throw new UnsupportedOperationException("issue 6");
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
