// Stand-in for the unserved drag-select-recyclerview library: an adapter that keeps the selected
// item indices and tells a listener the selection count.
package com.afollestad.dragselectrecyclerview;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public abstract class DragSelectRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** Told the selection count after every change. */
    public interface SelectionListener {
        void onDragSelectionChanged(int count);
    }

    private static final String KEY_SELECTED = "drag_select_indices";

    private final TreeSet<Integer> selected = new TreeSet<>();
    private SelectionListener listener;

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    /** Selects or deselects one index. */
    public void setSelected(int index, boolean select) {
        // Any index can be selected here, whereas the library's adapter first asks
        // isIndexSelectable and refuses indices it rejects.
        boolean changed = select ? selected.add(index) : selected.remove(index);
        if (changed) {
            notifyItemChanged(index);
            notifyCount();
        }
    }

    /** Toggles one index. */
    public void toggleSelected(int index) {
        setSelected(index, !selected.contains(index));
    }

    /** Clears the selection. */
    public void clearSelected() {
        selected.clear();
        notifyDataSetChanged();
        notifyCount();
    }

    public boolean isIndexSelected(int index) {
        return selected.contains(index);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /** The selected indices, ascending. */
    public List<Integer> getSelectedIndices() {
        return new ArrayList<>(selected);
    }

    public void saveInstanceState(Bundle out) {
        if (out != null) out.putIntegerArrayList(KEY_SELECTED, new ArrayList<>(selected));
    }

    public void restoreInstanceState(Bundle in) {
        if (in == null || !in.containsKey(KEY_SELECTED)) return;
        selected.clear();
        for (Integer index : in.getIntegerArrayList(KEY_SELECTED)) {
            if (index < getItemCount()) selected.add(index);
        }
        notifyDataSetChanged();
        notifyCount();
    }

    private void notifyCount() {
        if (listener != null) listener.onDragSelectionChanged(selected.size());
    }
}
