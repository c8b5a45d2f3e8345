// Stand-in for the unserved material-intro library: a slide that shows a support Fragment.
package com.heinrichreimersoftware.materialintro.b;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

public class b_2 implements f {
    private final int backgroundRes, backgroundDarkRes;
    private final Fragment fragment;

    b_2(a_2 b) {
        backgroundRes = b.backgroundRes;
        backgroundDarkRes = b.backgroundDarkRes;
        fragment = b.fragment;
    }

    @Override
    public int background() {
        return backgroundRes;
    }

    @Override
    public int backgroundDark() {
        return backgroundDarkRes;
    }

    @Override
    public void show(FragmentActivity host, FrameLayout frame) {
        host.getSupportFragmentManager().beginTransaction()
                .add(frame.getId(), fragment).commitNowAllowingStateLoss();
    }

    public static class a_2 {
        int backgroundRes, backgroundDarkRes;
        Fragment fragment;

        /** Background colour resource. */
        public a_2 a(int backgroundRes) {
            this.backgroundRes = backgroundRes;
            return this;
        }

        /** Dark background colour resource. */
        public a_2 b(int backgroundDarkRes) {
            this.backgroundDarkRes = backgroundDarkRes;
            return this;
        }

        /** The fragment the slide shows. */
        public a_2 a(Fragment fragment) {
            this.fragment = fragment;
            return this;
        }

        /** Builds the slide. */
        public b_2 a() {
            return new b_2(this);
        }
    }
}
