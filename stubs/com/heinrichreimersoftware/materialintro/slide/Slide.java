// Stand-in for the unserved material-intro library: one slide of an intro.
package com.heinrichreimersoftware.materialintro.slide;

import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

public interface Slide {
    /** Background colour resource of the slide. */
    int background();

    /** Darker colour resource of the slide (status bar, buttons). */
    int backgroundDark();

    /** Puts the slide's content into the empty frame of the host. */
    void show(FragmentActivity host, FrameLayout frame);
}
