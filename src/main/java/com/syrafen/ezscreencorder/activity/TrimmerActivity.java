package com.syrafen.ezscreencorder.activity;

import android.app.Activity;
import android.os.Bundle;

public class TrimmerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        throw new UnsupportedOperationException("issue 12");
    }
}
