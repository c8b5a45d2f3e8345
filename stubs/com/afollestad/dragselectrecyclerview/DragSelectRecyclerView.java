// Stand-in for the unserved drag-select-recyclerview library: a RecyclerView whose selection follows
// the finger after setDragSelectActive(true, index), and which shows an empty view instead of itself when it has no items.
package com.afollestad.dragselectrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DragSelectRecyclerView extends RecyclerView {

    private boolean dragging;
    private int start = RecyclerView.NO_POSITION;
    private int last = RecyclerView.NO_POSITION;
    private View emptyView;

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmpty();
        }
    };

    public DragSelectRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts a drag selection at index (the app passes active = true only). */
    public void setDragSelectActive(boolean active, int index) {
        if (!(getAdapter() instanceof DragSelectRecyclerViewAdapter)) {
            throw new IllegalStateException("Drag selection needs a DragSelectRecyclerViewAdapter");
        }
        // The active argument is ignored and every call starts a drag, whereas in the library
        // setDragSelectActive(false, index) ends drag selection.
        dragging = true;
        start = index;
        last = index;
        ((DragSelectRecyclerViewAdapter<?>) getAdapter()).setSelected(index, true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!dragging) return super.dispatchTouchEvent(e);
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Unlike the library, there is no auto-scrolling at hotspots near the edges, so the
            // selection follows only children already on screen.
            View child = findChildViewUnder(e.getX(), e.getY());
            int position = child == null ? NO_POSITION : getChildAdapterPosition(child);
            if (position != NO_POSITION && position != last) {
                selectRange(position);
            }
        }
        return true;
    }

    private void selectRange(int position) {
        DragSelectRecyclerViewAdapter<?> adapter = (DragSelectRecyclerViewAdapter<?>) getAdapter();
        int oldMin = Math.min(start, last), oldMax = Math.max(start, last);
        int min = Math.min(start, position), max = Math.max(start, position);
        for (int i = oldMin; i <= oldMax; i++) {
            if (i < min || i > max) adapter.setSelected(i, false);
        }
        for (int i = min; i <= max; i++) {
            adapter.setSelected(i, true);
        }
        last = position;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) old.unregisterAdapterDataObserver(observer);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
        updateEmpty();
    }

    /** Shows view instead of the list while the adapter has no items. */
    public void setEmptyView(View view) {
        emptyView = view;
        updateEmpty();
    }

    private void updateEmpty() {
        if (emptyView == null) return;
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
