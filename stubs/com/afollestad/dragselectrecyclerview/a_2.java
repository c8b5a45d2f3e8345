// Stand-in for the unserved drag-select-recyclerview library: an adapter that keeps the selected
// item indices and tells a listener the selection count.
package com.afollestad.dragselectrecyclerview;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public abstract class a_2<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** Told the selection count after every change. */
    public interface a_3 {
        void a(int count);
    }

    private static final String KEY_SELECTED = "drag_select_indices";

    private final TreeSet<Integer> selected = new TreeSet<>();
    private a_3 listener;

    public void a(a_3 listener) {
        this.listener = listener;
    }

    /** Selects or deselects one index. */
    public void a(int index, boolean select) {
        boolean changed = select ? selected.add(index) : selected.remove(index);
        if (changed) {
            notifyItemChanged(index);
            notifyCount();
        }
    }

    /** Toggles one index. */
    public void d(int index) {
        a(index, !selected.contains(index));
    }

    /** Clears the selection. */
    public void d() {
        selected.clear();
        notifyDataSetChanged();
        notifyCount();
    }

    public boolean b(int index) {
        return selected.contains(index);
    }

    public int e() {
        return selected.size();
    }

    /** The selected indices, ascending. */
    public List<Integer> f() {
        return new ArrayList<>(selected);
    }

    public void a(Bundle out) {
        if (out != null) out.putIntegerArrayList(KEY_SELECTED, new ArrayList<>(selected));
    }

    public void b(Bundle in) {
        if (in == null || !in.containsKey(KEY_SELECTED)) return;
        selected.clear();
        for (Integer index : in.getIntegerArrayList(KEY_SELECTED)) {
            if (index < getItemCount()) selected.add(index);
        }
        notifyDataSetChanged();
        notifyCount();
    }

    private void notifyCount() {
        if (listener != null) listener.a(selected.size());
    }
}
