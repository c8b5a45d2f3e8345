// Stand-in for the unserved material-intro library: a slide that shows a support Fragment.
package com.heinrichreimersoftware.materialintro.slide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

public class FragmentSlide implements Slide {
    private final int backgroundRes, backgroundDarkRes;
    private final Fragment fragment;

    FragmentSlide(Builder b) {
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
        // The fragment goes straight into the host's frame with an immediate commit, rather than
        // being handed to a pager adapter as in the library.
        host.getSupportFragmentManager().beginTransaction()
                .add(frame.getId(), fragment).commitNowAllowingStateLoss();
    }

    public static class Builder {
        int backgroundRes, backgroundDarkRes;
        Fragment fragment;

        /** Background colour resource. */
        public Builder background(int backgroundRes) {
            this.backgroundRes = backgroundRes;
            return this;
        }

        /** Dark background colour resource. */
        public Builder backgroundDark(int backgroundDarkRes) {
            this.backgroundDarkRes = backgroundDarkRes;
            return this;
        }

        /** The fragment the slide shows. */
        public Builder fragment(Fragment fragment) {
            this.fragment = fragment;
            return this;
        }

        /** Builds the slide. */
        public FragmentSlide build() {
            return new FragmentSlide(this);
        }
    }
}
