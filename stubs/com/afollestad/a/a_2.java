// Stand-in for the unserved material-cab library: a contextual action bar, a support Toolbar that
// replaces the activity's ViewStub with the given id.
package com.afollestad.a;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

public class a_2 {

    /** Receives the bar's life: created (with its menu), item clicked, finished. */
    public interface a_3 {
        boolean a(a_2 cab, Menu menu);

        boolean a(MenuItem item);

        boolean a(a_2 cab);
    }

    private static final String KEY_ATTACH = "cab_attach_id";
    private static final String KEY_MENU = "cab_menu";
    private static final String KEY_CLOSE = "cab_close";
    private static final String KEY_TITLE = "cab_title";
    private static final String KEY_ACTIVE = "cab_active";

    private final AppCompatActivity activity;
    private final int attachToId;
    private int menuRes;
    private int closeRes;
    private a_3 callback;
    private CharSequence title;
    private Toolbar toolbar;
    private boolean active;

    public a_2(AppCompatActivity activity, int attachToId) {
        this.activity = activity;
        this.attachToId = attachToId;
    }

    public a_2 a(int menuRes) {
        this.menuRes = menuRes;
        return this;
    }

    public a_2 d(int closeDrawableRes) {
        this.closeRes = closeDrawableRes;
        return this;
    }

    public a_2 a(a_3 callback) {
        this.callback = callback;
        return this;
    }

    /** Sets the title from a string resource formatted with args, and shows the bar. */
    public a_2 a(int titleRes, Object... args) {
        show(activity.getString(titleRes, args));
        return this;
    }

    public boolean a() {
        return active;
    }

    /** Clears the title and the menu, so a reused bar starts blank. */
    public a_2 b() {
        title = null;
        if (toolbar != null) {
            toolbar.setTitle(null);
            toolbar.getMenu().clear();
        }
        return this;
    }

    /** Closes the bar: reports finished to the callback, which may keep it open by returning false. */
    public void c() {
        if (!active) return;
        active = false;
        if (callback != null && !callback.a(this)) {
            active = true;
            return;
        }
        if (toolbar != null) toolbar.setVisibility(View.GONE);
    }

    public void a(Bundle out) {
        out.putInt(KEY_ATTACH, attachToId);
        out.putInt(KEY_MENU, menuRes);
        out.putInt(KEY_CLOSE, closeRes);
        out.putCharSequence(KEY_TITLE, title);
        out.putBoolean(KEY_ACTIVE, active);
    }

    /** Restores a bar saved with a(Bundle); null when nothing was saved. */
    public static a_2 a(Bundle in, AppCompatActivity activity, a_3 callback) {
        if (in == null || !in.containsKey(KEY_ATTACH)) return null;
        a_2 cab = new a_2(activity, in.getInt(KEY_ATTACH)).a(in.getInt(KEY_MENU)).d(in.getInt(KEY_CLOSE)).a(callback);
        cab.title = in.getCharSequence(KEY_TITLE);
        if (in.getBoolean(KEY_ACTIVE)) cab.show(cab.title);
        return cab;
    }

    private void show(CharSequence text) {
        title = text;
        if (!active) {
            if (toolbar == null) toolbar = attach();
            Menu menu = toolbar.getMenu();
            menu.clear();
            if (menuRes != 0) toolbar.inflateMenu(menuRes);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return callback != null && callback.a(item);
                }
            });
            if (closeRes != 0) toolbar.setNavigationIcon(closeRes);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    c();
                }
            });
            if (callback != null && !callback.a(this, toolbar.getMenu())) return;
            active = true;
        }
        toolbar.setTitle(text);
        toolbar.setVisibility(View.VISIBLE);
    }

    // the bar takes the place of the bare ViewStub with the given id; a later bar finds it there
    private Toolbar attach() {
        View target = activity.findViewById(attachToId);
        if (target instanceof Toolbar) return (Toolbar) target;
        ViewStub stub = (ViewStub) target;
        ViewGroup parent = (ViewGroup) stub.getParent();
        int index = parent.indexOfChild(stub);
        ViewGroup.LayoutParams params = stub.getLayoutParams();
        parent.removeViewAt(index);
        Toolbar bar = newToolbar();
        bar.setId(attachToId);
        parent.addView(bar, index, params);
        return bar;
    }

    private Toolbar newToolbar() {
        Toolbar bar = new Toolbar(activity);
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            bar.setBackgroundColor(value.data);
        }
        return bar;
    }
}
