package com.syrafen.ezscreencorder.filemanager;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.syrafen.ezscreencorder.media.FileEntry;

import java.util.List;

public class ImageGridAdapter extends com.afollestad.dragselectrecyclerview.a_2<RecyclerView.ViewHolder> {

    public interface SelectionListener {
        void onItemClick(int index);

        void onItemLongClick(int index);
    }

    public ImageGridAdapter(SelectionListener listener, List<FileEntry> entries) {
    }

    public FileEntry getEntry(int index) {
        throw new UnsupportedOperationException("issue 11");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        throw new UnsupportedOperationException("issue 11");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        throw new UnsupportedOperationException("issue 11");
    }

    @Override
    public int getItemCount() {
        throw new UnsupportedOperationException("issue 11");
    }
}
