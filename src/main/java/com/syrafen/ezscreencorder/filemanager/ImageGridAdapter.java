/*
 * Binds the screenshot list to grid cells and reports taps and long presses to a listener by
 * adapter position. The list is the caller's own, refilled in place, and the adapter reads it
 * afresh on every bind and count. Each cell is an image view loaded through Picasso from the
 * cached thumbnail path when the entry has one, else from the image path. Its opacity follows the
 * base class's selection state.
 */
package com.syrafen.ezscreencorder.filemanager;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.squareup.picasso.Picasso;
import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.media.FileEntry;

import java.io.File;
import java.util.List;

/**
 * The screenshot grid: one thumbnail a cell, the worker's cached one when there is one, else the
 * image itself scaled down. Selected cells are dimmed.
 */
public class ImageGridAdapter extends DragSelectRecyclerViewAdapter<RecyclerView.ViewHolder> {

    /**
     * Gets the adapter position read at event time, which is RecyclerView.NO_POSITION (-1) if the
     * cell's item was removed before the event arrived.
     */
    public interface SelectionListener {
        void onItemClick(int index);

        void onItemLongClick(int index);
    }

    private final SelectionListener listener;
    // the fragment's list, refilled in place
    private final List<FileEntry> entries;

    public ImageGridAdapter(SelectionListener listener, List<FileEntry> entries) {
        this.listener = listener;
        this.entries = entries;
    }

    public FileEntry getEntry(int index) {
        return entries.get(index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_grid_item, parent, false);
        // The subclass is empty because RecyclerView.ViewHolder is abstract. The listeners capture
        // the holder so they read its current position, not the position it had when created.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
        };
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(holder.getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileEntry entry = entries.get(position);
        // For example, an entry for a.jpg with no cached thumbnail loads a.jpg itself. fit() with
        // centerCrop() scales it to the cell's measured size.
        String thumbnail = entry.getThumbnailPath() != null ? entry.getThumbnailPath() : entry.getPath();
        // The cast holds only while file_grid_item's root view is an ImageView.
        ImageView image = (ImageView) holder.itemView;
        Picasso.get().load(new File(thumbnail)).fit().centerCrop().into(image);
        // Selected cells get 0.5 and others full opacity, so a selection change shows only once
        // the cell is bound again.
        image.setAlpha(isIndexSelected(position) ? 0.5f : 1f);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
}
