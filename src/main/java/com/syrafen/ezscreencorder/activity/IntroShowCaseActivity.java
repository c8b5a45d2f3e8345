/*
 * Builds the first-run tutorial on the material intro library. It shows welcome, menu and
 * bubble-editing slides, then on Android M and later two overlay-permission slides and a fragment
 * slide that asks for runtime permissions, and ends with a ready slide. Launch extras set
 * fullscreen, scrolling, the button roles and whether the permission slide is added. The tutorial
 * images follow the device locale. A navigation policy keeps the user on the permission slide
 * until StorageUtils reports every permission granted.
 */
package com.syrafen.ezscreencorder.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.app.NavigationPolicy;
import com.heinrichreimersoftware.materialintro.app.OnNavigationBlockedListener;
import com.heinrichreimersoftware.materialintro.slide.FragmentSlide;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;
import com.heinrichreimersoftware.materialintro.slide.Slide;
import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.ui.PermissionFragment;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

import java.util.Locale;

public class IntroShowCaseActivity extends IntroActivity {

    /**
     * First child of the window's content frame, looked up after super.onCreate.
     */
    ViewGroup contentView = null;
    /**
     * Non-null only on Android M and later. It is still built when the permissions extra is false,
     * but it is then never added, so the forward check below can never match it.
     */
    Slide permissionPage = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        boolean fullscreen = intent.getBooleanExtra("com.heinrichreimersoftware.materialintro.demo.EXTRA_FULLSCREEN", false);
        boolean scrollable = intent.getBooleanExtra("com.heinrichreimersoftware.materialintro.demo.EXTRA_SCROLLABLE", false);
        // With no extras the permission slide is added and back and next are shown; skip, the
        // call-to-action button, fullscreen and scrolling stay off, and next finishes on the last
        // slide.
        boolean permissions = intent.getBooleanExtra("com.heinrichreimersoftware.materialintro.demo.EXTRA_PERMISSIONS", true);
        boolean backEnabled = intent.getBooleanExtra("com.heinrichreimersoftware.materialintro.demo.EXTRA_SHOW_BACK", true);
        boolean nextEnabled = intent.getBooleanExtra("com.heinrichreimersoftware.materialintro.demo.EXTRA_SHOW_NEXT", true);
        boolean skipEnabled = intent.getBooleanExtra("com.heinrichreimersoftware.materialintro.demo.EXTRA_SKIP_ENABLED", false);
        boolean finishEnabled = intent.getBooleanExtra("com.heinrichreimersoftware.materialintro.demo.EXTRA_FINISH_ENABLED", true);
        boolean getStartedEnabled = intent.getBooleanExtra("com.heinrichreimersoftware.materialintro.demo.EXTRA_GET_STARTED_ENABLED", false);

        // Fullscreen is chosen before super.onCreate, while the button settings below are applied
        // after it.
        setFullscreen(fullscreen);

        super.onCreate(savedInstanceState);
        contentView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        // skipEnabled is false by default, so the back button goes to the previous slide instead
        // of skipping.
        setButtonBackFunction(skipEnabled ? BUTTON_BACK_FUNCTION_SKIP : BUTTON_BACK_FUNCTION_BACK);
        // finishEnabled is true by default, so the next button can end the intro on the last slide
        // instead of only paging.
        setButtonNextFunction(finishEnabled ? BUTTON_NEXT_FUNCTION_NEXT_FINISH : BUTTON_NEXT_FUNCTION_NEXT);
        setButtonBackVisible(backEnabled);
        setButtonNextVisible(nextEnabled);
        setButtonCtaVisible(getStartedEnabled);
        setButtonCtaTintMode(BUTTON_CTA_TINT_MODE_TEXT);

//        switch imgs based on locale
        int img_overlay, img_edit, img_exit, img_menu;
        String language = Locale.getDefault().getLanguage();
        // The language code picks the tutorial images: zh-rCN (Chinese in China) first, then any
        // language containing "zh", then English for everything else.
        if (language.equals("zh") && Locale.getDefault().getCountry().equals("CN")) {
            img_overlay = R.drawable.tutorial_overlay_rcn;
            img_edit = R.drawable.tutorial_edit_rcn;
            img_exit = R.drawable.tutorial_exit_rcn;
            img_menu = R.drawable.tutorial_menu_rcn;
        } else if (language.contains("zh")) {
            // This branch uses contains rather than equals, so any language code holding "zh"
            // lands here; for example, zh with country TW gets the _cn images, while zh-CN was
            // already taken above.
            img_overlay = R.drawable.tutorial_overlay_cn;
            img_edit = R.drawable.tutorial_edit_cn;
            img_exit = R.drawable.tutorial_exit_cn;
            img_menu = R.drawable.tutorial_menu_cn;
        } else {
            img_overlay = R.drawable.tutorial_overlay_en;
            img_edit = R.drawable.tutorial_edit_en;
            img_exit = R.drawable.tutorial_exit_en;
            img_menu = R.drawable.tutorial_menu_en;
        }

        // SLIDE: Intro
        addSlide(new SimpleSlide.Builder()
                .title(R.string.show_welcome_title)
                .description(R.string.show_welcome_msg)
                .image(R.drawable.big_launcher)
                .background(R.color.mi_icon_color_dark)
                .backgroundDark(R.color.color_dark_material_metaphor)
                .scrollable(scrollable)
                .build());

        // SLIDE: Menu
        addSlide(new SimpleSlide.Builder()
                .title(R.string.show_intro_title)
                .description(R.string.show_intro_msg)
                .image(img_menu)
                .background(R.color.color_permissions)
                .backgroundDark(R.color.color_dark_permissions)
                .scrollable(scrollable)
                .build());

        // SLIDE: Edit Bubble
        addSlide(new SimpleSlide.Builder()
                .title(R.string.show_intro2_title)
                .description(R.string.show_intro2_msg)
                .image(img_edit)
                .background(R.color.color_custom_fragment_1)
                .backgroundDark(R.color.color_dark_custom_fragment_1)
                .scrollable(scrollable)
                .build());


        // Below Android M these two slides and the permission fragment are left out, giving four
        // slides in all. On M and later there are seven, or six when the permissions extra is
        // false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // SLIDE: Permission Overlay
            addSlide(new SimpleSlide.Builder()
                    .title(R.string.show_permission_overlay_title)
                    .description(R.string.show_permission_overlay_msg)
                    .image(img_overlay)
                    .background(R.color.color_material_motion)
                    .backgroundDark(R.color.color_dark_material_motion)
                    .scrollable(scrollable)
                    .build());
            // SLIDE: Permission Close
            addSlide(new SimpleSlide.Builder()
                    .title(R.string.show_permission_exit_title)
                    .description(R.string.show_permission_exit_msg)
                    .image(img_exit)
                    .background(R.color.color_material_bold)
                    .backgroundDark(R.color.color_dark_material_bold)
                    .scrollable(scrollable)
                    .build());
        }

        //  SLIDE: Permission
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionPage = new FragmentSlide.Builder()
                    .background(R.color.color_material_metaphor)
                    .backgroundDark(R.color.color_dark_material_metaphor)
                    .fragment(new PermissionFragment())
                    .build();

            // The extra only decides whether the slide is shown; permissionPage stays assigned
            // either way.
            if(permissions) {
                addSlide(permissionPage);
            }
        }

        // SLIDE: Ready!
        addSlide(new SimpleSlide.Builder()
                .title(R.string.snack_start_to_use_title)
                .description("")
                .background(R.color.color_custom_fragment_2)
                .backgroundDark(R.color.color_dark_custom_fragment_2)
                .scrollable(scrollable)
                .build());


        // the permission page can only be left once all permissions are granted
        setNavigationPolicy(new NavigationPolicy() {
            @Override
            public boolean canGoForward(int position) {
                // Compares by identity against the slide at this position. For example, on M with
                // a permission missing, pressing next on the permission slide returns false; every
                // other slide, and any slide once all permissions are granted, returns true.
                if(permissionPage != null && permissionPage == IntroShowCaseActivity.this.getSlide(position)
                        && !StorageUtils.hasAllPermissions(IntroShowCaseActivity.this.getApplicationContext())) {
                    return false;
                }
                return true;
            }

            @Override
            public boolean canGoBackward(int position) {
                // Going back is never blocked, including from the permission slide.
                return true;
            }
        });


        addOnNavigationBlockedListener(new OnNavigationBlockedListener() {
            @Override
            public void onNavigationBlocked(int position, int direction) {
                if (IntroShowCaseActivity.this.findViewById(android.R.id.content) != null){
                    IntroShowCaseActivity.this.getSlide(position);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
