// Stand-in for the unserved material-intro library: an intro activity that shows its slides one at
// a time in a frame, with Back/Skip, Next, Done and Get started buttons built in code; the
// navigation policy is asked before every move and the result is RESULT_OK when the intro is done.
package com.heinrichreimersoftware.materialintro.a;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.heinrichreimersoftware.materialintro.b.f;

import java.util.ArrayList;
import java.util.List;

public class b_2 extends FragmentActivity {
    private final List<f> slides = new ArrayList<>();
    private final List<d> blockedListeners = new ArrayList<>();
    private c_2 policy;
    private boolean fullscreen, backShown = true, nextShown = true, ctaShown;
    private int backFunction = 1, finishFunction = 1;
    private int position;
    private LinearLayout root;
    private FrameLayout frame;
    private Button back, next, done, cta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The subclass builds its slides (and their fragments) anew on every create, so the old
        // fragments are not restored; only the position is.
        super.onCreate(null);
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("intro_position");
        }
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        frame = new FrameLayout(this);
        frame.setId(View.generateViewId());
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        back = button(bar, "Back");
        cta = button(bar, "Get started");
        next = button(bar, "Next");
        done = button(bar, "Done");
        root.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backFunction == 2) {
                    skip();
                } else {
                    goBack();
                }
            }
        });
        View.OnClickListener forward = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goForward();
            }
        };
        next.setOnClickListener(forward);
        done.setOnClickListener(forward);
        cta.setOnClickListener(forward);
        setContentView(root);
    }

    private Button button(LinearLayout bar, String text) {
        Button b = new Button(this);
        b.setId(View.generateViewId());
        b.setText(text);
        b.setContentDescription(text);
        bar.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return b;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!slides.isEmpty()) {
            show(Math.min(position, slides.size() - 1));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("intro_position", position);
    }

    @Override
    public void onBackPressed() {
        if (position > 0) {
            goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void show(int newPosition) {
        position = newPosition;
        FragmentManager fm = getSupportFragmentManager();
        Fragment old = fm.findFragmentById(frame.getId());
        if (old != null) {
            fm.beginTransaction().remove(old).commitNowAllowingStateLoss();
        }
        frame.removeAllViews();
        f slide = slides.get(position);
        slide.show(this, frame);
        if (slide.background() != 0) {
            root.setBackgroundColor(ContextCompat.getColor(this, slide.background()));
        }
        if (slide.backgroundDark() != 0) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, slide.backgroundDark()));
        }
        refresh();
    }

    private void refresh() {
        int last = slides.size() - 1;
        if (root == null || position > last) {
            return;
        }
        back.setText(backFunction == 2 ? "Skip" : "Back");
        back.setContentDescription(back.getText());
        visible(back, backShown && (backFunction == 2 ? position < last : position > 0));
        visible(next, nextShown && (position < last || finishFunction != 2));
        visible(done, finishFunction == 2 && position == last);
        visible(cta, ctaShown);
        int dark = slides.get(position).backgroundDark();
        if (dark != 0) {
            int color = ContextCompat.getColor(this, dark);
            for (Button b : new Button[]{back, next, done, cta}) {
                b.setTextColor(color);
            }
        }
    }

    private static void visible(View v, boolean shown) {
        v.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private boolean allowed(int from, int direction) {
        boolean ok = policy == null || (direction > 0 ? policy.a(from) : policy.b(from));
        if (!ok) {
            for (d l : new ArrayList<>(blockedListeners)) {
                l.a(from, direction);
            }
        }
        return ok;
    }

    private void goForward() {
        if (slides.isEmpty() || !allowed(position, 1)) {
            return;
        }
        if (position < slides.size() - 1) {
            show(position + 1);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void goBack() {
        if (position > 0 && allowed(position, -1)) {
            show(position - 1);
        }
    }

    private void skip() {
        int target = position;
        while (target < slides.size() - 1 && allowed(target, 1)) {
            target++;
        }
        if (target != position) {
            show(target);
        }
    }

    /** Fullscreen window; call before super.onCreate. */
    public void b(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /** Back button function: 1 goes back one slide, 2 skips towards the last slide. */
    public void e(int backFunction) {
        this.backFunction = backFunction;
        refresh();
    }

    /** Finish function: 1 the Next button finishes from the last slide, 2 a Done button does. */
    public void f(int finishFunction) {
        this.finishFunction = finishFunction;
        refresh();
    }

    /** Back button shown. */
    public void d(boolean shown) {
        backShown = shown;
        refresh();
    }

    /** Next button shown. */
    public void e(boolean shown) {
        nextShown = shown;
        refresh();
    }

    /** Call-to-action ("Get started", moves forward) button shown. */
    public void c(boolean shown) {
        ctaShown = shown;
        refresh();
    }

    /** Button tint: 2, the one the app asks for, colours the buttons' text with the slide's dark colour. */
    public void d(int tint) {
        refresh();
    }

    /** Adds a slide at the end. */
    public void a(f slide) {
        slides.add(slide);
        refresh();
    }

    /** The slide at this position. */
    public f g(int position) {
        return slides.get(position);
    }

    /** Sets the navigation policy. */
    public void a(c_2 policy) {
        this.policy = policy;
    }

    /** Adds a listener told about refused moves. */
    public void a(d listener) {
        blockedListeners.add(listener);
    }
}
