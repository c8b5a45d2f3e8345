package com.syrafen.ezscreencorder.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.heinrichreimersoftware.materialintro.b.d;
import com.heinrichreimersoftware.materialintro.b.e;
import com.heinrichreimersoftware.materialintro.b.f;
import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.ui.PermissionFragment;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

import java.util.Locale;

/**
 * Onboarding slides shown on first run. On API 23 and up, it can also hold a page that will not
 * let the user move on until permissions are granted.
 */
public class IntroShowCaseActivity extends com.heinrichreimersoftware.materialintro.a.b_2 {

    ViewGroup contentView = null;
    f permissionPage = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        // Each option can be changed through an Intent extra. Most default to false, but
        // permissions, back, next and finish default to true.
        boolean fullscreen = intent.getBooleanExtra("com.heinrichreimersoftware.materialintro.demo.EXTRA_FULLSCREEN", false);
        boolean scrollable = intent.getBooleanExtra("com.heinrichreimersoftware.materialintro.demo.EXTRA_SCROLLABLE", false);
        boolean permissions = intent.getBooleanExtra("com.heinrichreimersoftware.materialintro.demo.EXTRA_PERMISSIONS", true);
        boolean backEnabled = intent.getBooleanExtra("com.heinrichreimersoftware.materialintro.demo.EXTRA_SHOW_BACK", true);
        boolean nextEnabled = intent.getBooleanExtra("com.heinrichreimersoftware.materialintro.demo.EXTRA_SHOW_NEXT", true);
        boolean skipEnabled = intent.getBooleanExtra("com.heinrichreimersoftware.materialintro.demo.EXTRA_SKIP_ENABLED", false);
        boolean finishEnabled = intent.getBooleanExtra("com.heinrichreimersoftware.materialintro.demo.EXTRA_FINISH_ENABLED", true);
        boolean getStartedEnabled = intent.getBooleanExtra("com.heinrichreimersoftware.materialintro.demo.EXTRA_GET_STARTED_ENABLED", false);

        // This call has to come before super.onCreate, so its setting is in place before the base
        // class builds its layout.
        b(fullscreen);

        super.onCreate(savedInstanceState);
        // The first child of the content frame is looked up after super.onCreate, because the view
        // tree does not exist before that.
        contentView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        // A true skip or finish flag passes 2, otherwise 1.
        e(skipEnabled ? 2 : 1);
        f(finishEnabled ? 2 : 1);
        d(backEnabled);
        e(nextEnabled);
        c(getStartedEnabled);
        d(2);

//        switch imgs based on locale
        int img_overlay, img_edit, img_exit, img_menu;
        String myLocale = Locale.getDefault().getLanguage();
        // The language code picks the tutorial images: zh-rCN (Chinese in China) first, then any
        // language containing "zh", then English for everything else.
        if (myLocale.equals("zh") && Locale.getDefault().getCountry().equals("CN")) {
            img_overlay = R.drawable.tutorial_overlay_rcn;
            img_edit = R.drawable.tutorial_edit_rcn;
            img_exit = R.drawable.tutorial_exit_rcn;
            img_menu = R.drawable.tutorial_menu_rcn;
        } else if (myLocale.contains("zh")) {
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
        a(new e.a_2()
                .c(R.string.show_welcome_title)
                .d(R.string.show_welcome_msg)
                .e(R.drawable.big_launcher)
                .a(R.color.mi_icon_color_dark)
                .b(R.color.color_dark_material_metaphor)
                .a(scrollable)
                .a());

        // SLIDE: Menu
        a(new d.a_2()
                .c(R.string.show_intro_title)
                .d(R.string.show_intro_msg)
                .e(img_menu)
                .a(R.color.color_permissions)
                .b(R.color.color_dark_permissions)
                .a(scrollable)
                .a());

        // SLIDE: Edit Bubble
        a(new d.a_2()
                .c(R.string.show_intro2_title)
                .d(R.string.show_intro2_msg)
                .e(img_edit)
                .a(R.color.color_custom_fragment_1)
                .b(R.color.color_dark_custom_fragment_1)
                .a(scrollable)
                .a());


        // The overlay and close permission slides are added only on API 23 and up, where those
        // permissions are granted at runtime.
        if(android.os.Build.VERSION.SDK_INT >= 23) {
            // SLIDE: Permission Overlay
            a(new d.a_2()
                    .c(R.string.show_permission_overlay_title)
                    .d(R.string.show_permission_overlay_msg)
                    .e(img_overlay)
                    .a(R.color.color_material_motion)
                    .b(R.color.color_dark_material_motion)
                    .a(scrollable)
                    .a());
            // SLIDE: Permission Close
            a(new d.a_2()
                    .c(R.string.show_permission_exit_title)
                    .d(R.string.show_permission_exit_msg)
                    .e(img_exit)
                    .a(R.color.color_material_bold)
                    .b(R.color.color_dark_material_bold)
                    .a(scrollable)
                    .a());
        }

        //  SLIDE: Permission
        if(android.os.Build.VERSION.SDK_INT >= 23) {
            // On older APIs permissionPage stays null, so the navigation guard below never blocks.
            permissionPage = new com.heinrichreimersoftware.materialintro.b.b_2.a_2()
                    .a(R.color.color_material_metaphor)
                    .b(R.color.color_dark_material_metaphor)
                    .a(new PermissionFragment())
                    .a();

            // The page is always built on API 23 and up, but it is only added when the permissions
            // option is true.
            if(permissions) {
                a(permissionPage);
            }
        }

        // SLIDE: Ready!
        a(new d.a_2()
                .c(R.string.snack_start_to_use_title)
                .a("")
                .a(R.color.color_custom_fragment_2)
                .b(R.color.color_dark_custom_fragment_2)
                .a(scrollable)
                .a());


        // the permission page can only be left once all permissions are granted
        a(new com.heinrichreimersoftware.materialintro.a.c_2() {
            @Override
            public boolean a(int position) {
                // Leaving a page is refused only when it is the permission page and StorageUtils
                // still reports missing permissions. Every other page passes.
                if(permissionPage != null && permissionPage == IntroShowCaseActivity.this.g(position)
                        && !StorageUtils.hasAllPermissions(IntroShowCaseActivity.this.getApplicationContext())) {
                    return false;
                }
                return true;
            }

            @Override
            public boolean b(int position) {
                // This direction is never blocked.
                return true;
            }
        });


        a(new com.heinrichreimersoftware.materialintro.a.d() {
            @Override
            public void a(int prev, int cur) {
                // This callback does nothing unless the content view is still attached.
                if (IntroShowCaseActivity.this.findViewById(android.R.id.content) != null){
                    IntroShowCaseActivity.this.g(prev);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
