/*
 * A RecyclerView that switches between itself and a separate empty view based on the adapter's
 * item count.
 */
package com.syrafen.ezscreencorder.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class EmptyRecycleView extends RecyclerView {
    /**
     * Only onChanged is overridden. Item-range notifications such as notifyItemInserted hit the
     * library's empty defaults and do not update the empty state.
     */
    private final AdapterDataObserver adapterObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }
    };
    private View emptyView;

    public EmptyRecycleView(Context context) {
        super(context);
    }

    public EmptyRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer is unregistered from the old adapter so that adapter's later changes no
        // longer toggle this view.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }
        updateEmptyState();
    }

    public void setEmptyView(View view) {
        emptyView = view;
        updateEmptyState();
    }

    void updateEmptyState() {
        // Without both an empty view and an adapter, visibility is left as it is. This is why
        // setEmptyView and setAdapter both re-check.
        if (emptyView == null || getAdapter() == null) return;

        final boolean isEmpty = getAdapter().getItemCount() == 0;

        // Exactly one of the two views is visible: zero items shows the empty view, and one or
        // more shows the list.
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        this.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

}
