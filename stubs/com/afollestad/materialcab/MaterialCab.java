// Stand-in for the unserved material-cab library: a contextual action bar, a support Toolbar that
// replaces the activity's ViewStub with the given id.
package com.afollestad.materialcab;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

public class MaterialCab {

    /** Receives the bar's life: created (with its menu), item clicked, finished. */
    public interface Callback {
        boolean onCabCreated(MaterialCab cab, Menu menu);

        boolean onCabItemClicked(MenuItem item);

        boolean onCabFinished(MaterialCab cab);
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
    private Callback callback;
    private CharSequence title;
    private Toolbar toolbar;
    private boolean active;

    public MaterialCab(AppCompatActivity activity, int attachToId) {
        this.activity = activity;
        this.attachToId = attachToId;
    }

    public MaterialCab setMenu(int menuRes) {
        this.menuRes = menuRes;
        return this;
    }

    public MaterialCab setCloseDrawableRes(int closeDrawableRes) {
        this.closeRes = closeDrawableRes;
        return this;
    }

    /** Takes the callback; the bar shows when its title is set. */
    public MaterialCab start(Callback callback) {
        // The library's start attaches and shows the bar at once; this stub only stores the
        // callback until a title is set.
        this.callback = callback;
        return this;
    }

    /** Sets the title from a string resource formatted with args, and shows the bar. */
    public MaterialCab setTitleRes(int titleRes, Object... args) {
        show(activity.getString(titleRes, args));
        return this;
    }

    public boolean isActive() {
        return active;
    }

    /** Clears the title and the menu, so a reused bar starts blank. */
    public MaterialCab reset() {
        title = null;
        if (toolbar != null) {
            toolbar.setTitle(null);
            toolbar.getMenu().clear();
        }
        return this;
    }

    /** Closes the bar: reports finished to the callback, which may keep it open by returning false. */
    public void finish() {
        if (!active) return;
        active = false;
        if (callback != null && !callback.onCabFinished(this)) {
            active = true;
            return;
        }
        if (toolbar != null) toolbar.setVisibility(View.GONE);
    }

    public void saveState(Bundle out) {
        out.putInt(KEY_ATTACH, attachToId);
        out.putInt(KEY_MENU, menuRes);
        out.putInt(KEY_CLOSE, closeRes);
        out.putCharSequence(KEY_TITLE, title);
        out.putBoolean(KEY_ACTIVE, active);
    }

    /** Restores a bar saved with saveState; null when nothing was saved. */
    public static MaterialCab restoreState(Bundle in, AppCompatActivity activity, Callback callback) {
        if (in == null || !in.containsKey(KEY_ATTACH)) return null;
        MaterialCab cab = new MaterialCab(activity, in.getInt(KEY_ATTACH)).setMenu(in.getInt(KEY_MENU))
                .setCloseDrawableRes(in.getInt(KEY_CLOSE)).start(callback);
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
                    return callback != null && callback.onCabItemClicked(item);
                }
            });
            if (closeRes != 0) toolbar.setNavigationIcon(closeRes);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            if (callback != null && !callback.onCabCreated(this, toolbar.getMenu())) return;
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
