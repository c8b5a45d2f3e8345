// Stand-in for the unserved material-intro library: an intro activity that shows its slides one at
// a time in a frame, with Back/Skip, Next, Done and Get started buttons built in code; the
// navigation policy is asked before every move and the result is RESULT_OK when the intro is done.
package com.heinrichreimersoftware.materialintro.app;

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

import com.heinrichreimersoftware.materialintro.slide.Slide;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends FragmentActivity {
    public static final int BUTTON_NEXT_FUNCTION_NEXT = 1;
    public static final int BUTTON_NEXT_FUNCTION_NEXT_FINISH = 2;
    public static final int BUTTON_BACK_FUNCTION_BACK = 1;
    public static final int BUTTON_BACK_FUNCTION_SKIP = 2;
    public static final int BUTTON_CTA_TINT_MODE_TEXT = 2;

    private final List<Slide> slides = new ArrayList<>();
    private final List<OnNavigationBlockedListener> blockedListeners = new ArrayList<>();
    private NavigationPolicy policy;
    private boolean fullscreen, backShown = true, nextShown = true, ctaShown;
    private int backFunction = BUTTON_BACK_FUNCTION_BACK, finishFunction = BUTTON_NEXT_FUNCTION_NEXT;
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
                if (backFunction == BUTTON_BACK_FUNCTION_SKIP) {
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

    /**
     * Shows one slide at a time by swapping the content of this single frame, so the user cannot
     * swipe between slides, unlike the library's intro, which pages through its slides in a
     * ViewPager.
     */
    private void show(int newPosition) {
        position = newPosition;
        FragmentManager fm = getSupportFragmentManager();
        Fragment old = fm.findFragmentById(frame.getId());
        if (old != null) {
            fm.beginTransaction().remove(old).commitNowAllowingStateLoss();
        }
        frame.removeAllViews();
        Slide slide = slides.get(position);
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
        back.setText(backFunction == BUTTON_BACK_FUNCTION_SKIP ? "Skip" : "Back");
        back.setContentDescription(back.getText());
        visible(back, backShown && (backFunction == BUTTON_BACK_FUNCTION_SKIP ? position < last : position > 0));
        visible(next, nextShown && (position < last || finishFunction != BUTTON_NEXT_FUNCTION_NEXT_FINISH));
        visible(done, finishFunction == BUTTON_NEXT_FUNCTION_NEXT_FINISH && position == last);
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
        boolean ok = policy == null || (direction > 0 ? policy.canGoForward(from) : policy.canGoBackward(from));
        if (!ok) {
            for (OnNavigationBlockedListener l : new ArrayList<>(blockedListeners)) {
                l.onNavigationBlocked(from, direction);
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
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /** Back button function: BACK goes back one slide, SKIP skips towards the last slide. */
    public void setButtonBackFunction(int backFunction) {
        this.backFunction = backFunction;
        refresh();
    }

    /** Next button function: NEXT finishes from the last slide, NEXT_FINISH leaves that to a Done button. */
    public void setButtonNextFunction(int finishFunction) {
        this.finishFunction = finishFunction;
        refresh();
    }

    /** Back button shown. */
    public void setButtonBackVisible(boolean shown) {
        backShown = shown;
        refresh();
    }

    /** Next button shown. */
    public void setButtonNextVisible(boolean shown) {
        nextShown = shown;
        refresh();
    }

    /** Call-to-action ("Get started", moves forward) button shown. */
    public void setButtonCtaVisible(boolean shown) {
        ctaShown = shown;
        refresh();
    }

    /** Button tint: TEXT, the one the app asks for, colours the buttons' text with the slide's dark colour. */
    public void setButtonCtaTintMode(int tint) {
        // This stub ignores the tint argument, because refresh colours the buttons' text with the
        // slide's dark colour whatever mode is set; the library applies the mode it is given.
        refresh();
    }

    /** Adds a slide at the end. */
    public void addSlide(Slide slide) {
        slides.add(slide);
        refresh();
    }

    /** The slide at this position. */
    public Slide getSlide(int position) {
        return slides.get(position);
    }

    /** Sets the navigation policy. */
    public void setNavigationPolicy(NavigationPolicy policy) {
        this.policy = policy;
    }

    /** Adds a listener told about refused moves. */
    public void addOnNavigationBlockedListener(OnNavigationBlockedListener listener) {
        blockedListeners.add(listener);
    }
}
