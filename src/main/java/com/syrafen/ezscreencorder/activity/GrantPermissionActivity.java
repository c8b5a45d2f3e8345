/*
 * Asks the system for screen-capture consent and passes the outcome to ScreenService. onCreate
 * reads the "goal" extra and, when it is present, opens the MediaProjectionManager capture prompt
 * with request code 1. onActivityResult then starts ScreenService with the record or screenshot
 * action, carrying the returned Intent as "token" plus the result code. The activity finishes
 * after any result, and finishes at once when relaunched from recents or started without a goal.
 */
package com.syrafen.ezscreencorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.service.ScreenService;
import com.syrafen.ezscreencorder.utilities.AppLog;

public class GrantPermissionActivity extends Activity {
    private MediaProjectionManager projectionManager;

    private String goal;

    /**
     * True when the launch flags hold FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY; the other bits do not
     * affect the result.
     */
    private boolean isLaunchedFromHistory(int flags){
        return (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY ;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.info("GrantPermissionActivity", "GrantPermissionActivityonActivityResult, get result code:" + resultCode);
//        requestCode == 1 for grant permission
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Intent intent;
            // goal was set to a non-null value before request 1 was started; any value other than
            // "RECORD" selects the screenshot action.
            if(goal.equals("RECORD")) {
                intent = new Intent("com.example.screenrecorder.action.startrecord");
            } else {
                intent = new Intent("com.example.screenrecorder.action.screenshot");
            }
            // The returned consent Intent and RESULT_OK go to the service as extras; a denied or
            // cancelled prompt skips this block, so no service start is sent.
            intent.putExtra("token", data);
            intent.putExtra("result_code", resultCode);
            intent.setClass(this, ScreenService.class);
            startService(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug("GrantPermissionActivity", "LifeCycle: onCreate");
        setContentView(R.layout.activity_grant_permission);

//      detect launched from history
        if(isLaunchedFromHistory(getIntent().getFlags())) {
            // A relaunch from recents would bring back the original launch extras, and finishing
            // here keeps the capture prompt from opening again.
            AppLog.debug("GrantPermissionActivity", "detect launch from history");
            finish();
            return;
        } else {
            AppLog.debug("GrantPermissionActivity", "getFlags: " + getIntent().getFlags());
        }

        goal = getIntent().getStringExtra("goal");

        if(goal!=null) {
            AppLog.debug("GrantPermissionActivity", "goal: " + goal);
            projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.debug("GrantPermissionActivity", "LifeCycle: onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        AppLog.debug("GrantPermissionActivity", "LifeCycle: onPause");
        super.onPause();
    }
}
