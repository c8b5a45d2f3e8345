package com.syrafen.ezscreencorder.filemanager;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.ui.RateAppDialog;

/**
 * The file browser: three pages, the recordings, the screenshots and the trimmed videos, switched
 * by the tab buttons. It closes when left, unless it opened another app itself.
 */
public class FileBrowserActivity extends AppCompatActivity {

    /**
     * 7 days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long REVIEW_LATER_MS = 7L * 24 * 60 * 60 * 1000;
    // set just before the browser opens another app; cleared when the browser is back in front
    private static boolean launchedExternally;
    private Fragment currentPage;
    private RateAppDialog rateDialog;

    /**
     * A caller sets true just before starting another app, so the onStop that follows keeps the
     * browser open.
     */
    public static void setLaunchedExternally(boolean launched) {
        launchedExternally = launched;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_browser);
        findViewById(R.id.tab_videos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(FileVideoFragment.newInstance());
            }
        });
        findViewById(R.id.tab_screenshots).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(FileDragSelectImageFragment.newInstance());
            }
        });
        findViewById(R.id.tab_trimmed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(TrimmedVideoFragment.newInstance());
            }
        });
        // On a fresh start, the recordings page is shown. After recreation, the fragment manager
        // has already restored the page, so only the reference is looked up; a new replace would
        // swap the restored page out.
        if (savedInstanceState == null) {
            showPage(FileVideoFragment.newInstance());
        } else {
            currentPage = getFragmentManager().findFragmentById(R.id.file_pages);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        rateDialog = new RateAppDialog(this);
        // asked again 7 days after a "No", never after a "Yes"
        if (!preferences.getBoolean("GIVE_REVIEW", false)
                && System.currentTimeMillis() - rateDialog.getReviewLaterTime() >= REVIEW_LATER_MS) {
            rateDialog.show();
        }
    }

    private void showPage(Fragment page) {
        // the page being left drops its selection, as a pager tells a page that goes out of view
        if (currentPage != null) {
            currentPage.setMenuVisibility(false);
        }
        currentPage = page;
        getFragmentManager().beginTransaction().replace(R.id.file_pages, page).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The browser is back in front, so the next stop without a new external launch closes it.
        launchedExternally = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the browser closes it, unless another app was opened from here.
        if (!launchedExternally) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the activity.
        rateDialog.dismiss();
    }
}
