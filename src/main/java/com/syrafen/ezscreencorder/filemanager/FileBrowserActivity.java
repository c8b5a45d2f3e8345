package com.syrafen.ezscreencorder.filemanager;

import android.support.v7.app.AppCompatActivity;

public class FileBrowserActivity extends AppCompatActivity {

    public static void setLaunchedExternally(boolean launched) {
        throw new UnsupportedOperationException("issue 11");
    }
}
