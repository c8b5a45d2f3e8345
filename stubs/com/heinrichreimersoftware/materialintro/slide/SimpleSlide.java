// Stand-in for the unserved material-intro library: a simple slide (title, description, image,
// background colours), built from framework views.
package com.heinrichreimersoftware.materialintro.slide;

import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SimpleSlide implements Slide {
    private final int titleRes, descriptionRes, imageRes, backgroundRes, backgroundDarkRes;
    private final CharSequence description;
    private final boolean scrollable;

    SimpleSlide(Builder b) {
        titleRes = b.titleRes;
        descriptionRes = b.descriptionRes;
        description = b.description;
        imageRes = b.imageRes;
        backgroundRes = b.backgroundRes;
        backgroundDarkRes = b.backgroundDarkRes;
        scrollable = b.scrollable;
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
        // This stub builds the page from plain views added straight to the frame, with no
        // fragment, unlike the library, which shows a simple slide through a fragment of its own.
        // As a result, when the host moves to another slide its fragment lookup finds nothing for
        // this slide, and the page goes only through removeAllViews.
        LinearLayout page = new LinearLayout(host);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        int pad = (int) (24 * host.getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        if (imageRes != 0) {
            ImageView image = new ImageView(host);
            image.setImageResource(imageRes);
            image.setAdjustViewBounds(true);
            page.addView(image, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView title = new TextView(host);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(24);
        if (titleRes != 0) {
            title.setText(titleRes);
        }
        page.addView(title);
        TextView text = new TextView(host);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(16);
        if (descriptionRes != 0) {
            text.setText(descriptionRes);
        } else {
            text.setText(description);
        }
        page.addView(text);
        View content = page;
        if (scrollable) {
            ScrollView scroll = new ScrollView(host);
            scroll.setFillViewport(true);
            scroll.addView(page);
            content = scroll;
        }
        frame.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static class Builder {
        int titleRes, descriptionRes, imageRes, backgroundRes, backgroundDarkRes;
        CharSequence description;
        boolean scrollable;

        /** Title string resource. */
        public Builder title(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        /** Description string resource. */
        public Builder description(int descriptionRes) {
            this.descriptionRes = descriptionRes;
            return this;
        }

        /** Description text. */
        public Builder description(CharSequence description) {
            this.description = description;
            this.descriptionRes = 0;
            return this;
        }

        /** Image drawable resource. */
        public Builder image(int imageRes) {
            this.imageRes = imageRes;
            return this;
        }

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

        /** Whether the slide's content scrolls. */
        public Builder scrollable(boolean scrollable) {
            this.scrollable = scrollable;
            return this;
        }

        /** Builds the slide. */
        public SimpleSlide build() {
            return new SimpleSlide(this);
        }
    }
}
