/*
 * Lists the app's recordings from a folder on external storage and offers play, share, rename,
 * delete and trim on each row. loadVideos scans the folder into videoItems, sorts it and copies it
 * into visibleItems, which is the list the adapter holds, so every rename or delete clears both
 * lists, rescans and notifies the adapter. Binding a row reads the stored length from Realm and a
 * cached thumbnail. If either is missing, one job per file name goes to a single worker thread,
 * which saves the missing data and asks for the row to be redrawn. onStart opens the Realm and the
 * worker, and onStop closes both, so binding must happen between the two.
 */
package com.syrafen.ezscreencorder.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.activity.TrimmerActivity;
import com.syrafen.ezscreencorder.database.RealmVideos;
import com.syrafen.ezscreencorder.database.VideoRecord;
import com.syrafen.ezscreencorder.ui.EmptyRecycleView;
import com.syrafen.ezscreencorder.ui.TrimErrorDialog;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.StorageUtils;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.io.File;
import java.sql.Date;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps its lists, executor, Realm and dialogs as instance fields, so the adapter's inner-class
 * methods share them directly.
 */
public class FileVideoFragment extends Fragment {

    /**
     * The same list object is passed to the adapter, so reloads refill this instance in place
     * rather than replacing it.
     */
    private List<VideoFileInfo> visibleItems = new ArrayList<VideoFileInfo>();
    /**
     * Holds the sorted scan result; loadVideos appends to it, so callers clear it before each
     * scan.
     */
    private List<VideoFileInfo> videoItems = new ArrayList<VideoFileInfo>();
    private EmptyRecycleView recyclerView;
    /**
     * Always prints two decimals, so a value of 5.0 becomes "5.00" and 100.0 becomes "100.00".
     */
    private DecimalFormat sizeFormat = new DecimalFormat("###.00");
    private File recordingDir;
    private File cacheDir;
    /**
     * Folder name used when the "pf_cat_dir_list" preference has no value.
     */
    public String appFolderName = "Ez ScreenCorder";
    private VideoAdapter adapter;
    /**
     * Single-threaded, so thumbnail and length jobs run one at a time in submit order; it is null
     * between onStop and the next onStart.
     */
    private ExecutorService thumbnailExecutor;
    private Dialog renameDialog;
    private Dialog deleteDialog;
    private PopupMenu moreMenu;
    /**
     * Names of videos whose job is queued or running, used to skip submitting a second job for the
     * same file.
     */
    private ConcurrentLinkedQueue<String> pendingThumbnails = new ConcurrentLinkedQueue<String>();
    /**
     * The UI-thread Realm, opened in onStart and closed in onStop; bindVideoItem reads video
     * records through it.
     */
    private Realm realm;
    private TrimErrorDialog messageDialog;
    /**
     * Tracks whether moreMenu is on screen, so onStop dismisses it only while it is showing.
     */
    private boolean menuShowing = false;

    public FileVideoFragment() {
    }

    public static FileVideoFragment newInstance() {
        AppLog.debug("FileVideoFrag", "create fragment");
        return new FileVideoFragment();
    }

    /**
     * Each call replaces messageDialog, so dismissMessage only reaches the most recent one.
     */
    private void showMessage(int errorCode) {
        messageDialog = new TrimErrorDialog(getActivity(), errorCode);
        messageDialog.show();
    }

    private void dismissMessage() {
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
    }

    /**
     * Appends one entry for each non-directory whose name contains "mp4" and is larger than 64 KB,
     * then orders the whole list by modification date.
     */
    private void loadVideos(File file) {
        // A missing or unreadable folder gives null here, and the loop below then throws inside
        // the try, so the list simply stays as it was.
        File[] result = file.listFiles();
        // Any exception ends the scan early, and files added before it are kept.
        try {
            for (File f : result) {
                Date date = new Date(f.lastModified());
                // Matches "mp4" anywhere in the name, not only as the extension.
                if (!f.isDirectory() && f.getName().contains("mp4")) {
                    float sizeF = f.length();
                    // files of 64 KB or less are skipped
                    if (sizeF <= 65536) {
                        continue;
                    }
                    // Picks the largest unit under which the value stays below 1024; for example
                    // 5,242,880 bytes is 5242880 / 1048576 = 5, shown as "5.00 MB".
                    String sizeText = "";
                    if (sizeF < 1024) {
                        sizeText = sizeF + " Byte";
                    } else if (sizeF >= 1024 && sizeF < 1048576) {
                        sizeText = sizeFormat.format(sizeF / 1024) + " KB";
                    } else if (sizeF >= 1048576 && sizeF < 1073741824) {
                        sizeText = sizeFormat.format(sizeF / 1048576) + " MB";
                    } else {
                        sizeText = sizeFormat.format(sizeF / 1073741824) + " GB";
                    }
                    // The "file_icon" string is stored on the entry, but nothing shown reads it
                    // back.
                    VideoFileInfo item = new VideoFileInfo(f.getName(), sizeText, date, f.getAbsolutePath(), "file_icon");
                    videoItems.add(item);
                }
            }
        } catch (Exception e) {
        }
        // newest first
        Collections.sort(videoItems);
        Collections.reverse(videoItems);
        // visibleItems gets the same ordered entries, and the adapter reads from it.
        visibleItems.addAll(videoItems);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug("FileVideoFrag", "onCreateView");
        // The folder comes from the app's default preferences, so changing the preference takes
        // effect the next time the view is created.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());
        String folderName = sharedPref.getString("pf_cat_dir_list", appFolderName);
        String path = Environment.getExternalStorageDirectory().toString() + "/" + folderName;
        View rootView = inflater.inflate(R.layout.file_recycle_view, container, false);


        recordingDir = new File(path);
        cacheDir = new File(getActivity().getCacheDir(), "app_directory");
        if (!cacheDir.exists()) cacheDir.mkdir();

        // The fragment instance can outlive its view, so both lists are cleared before scanning;
        // otherwise recreating the view would list each file twice.
        videoItems.clear();
        visibleItems.clear();
        loadVideos(recordingDir);
        RelativeLayout emptyViewLayout = (RelativeLayout) rootView.findViewById(R.id.empty_view);
        TextView emptyViewText = (TextView) rootView.findViewById(R.id.empty_view_txt);
        ImageView emptyViewImage = (ImageView) rootView.findViewById(R.id.empty_view_img);
        emptyViewText.setText(getResources().getString(R.string.file_manager_empty));
        emptyViewImage.setImageResource(R.drawable.video_view);

        recyclerView = (EmptyRecycleView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The adapter is given visibleItems after loadVideos has filled it; see the constructor
        // for what an empty list at this point does.
        adapter = new VideoAdapter(this.getActivity(), visibleItems);
        recyclerView.setAdapter(adapter);
        // The empty layout is handed to the list view, which uses it when the adapter has nothing
        // to show.
        recyclerView.setEmptyView(emptyViewLayout);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug("FileVideoFrag", "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLog.debug("FileVideoFrag", "onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug("FileVideoFrag", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("FileVideoFrag", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.debug("FileVideoFrag", "onStart");
        // The executor is created only if onStop has discarded the previous one, so a start
        // without a stop keeps the existing one.
        if (thumbnailExecutor == null) {
            thumbnailExecutor = Executors.newSingleThreadExecutor();
        }
        // Each onStart opens a Realm instance that the matching onStop closes.
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.debug("FileVideoFrag", "onStop");
        if (thumbnailExecutor != null) {
            // Clearing the names first lets the next onStart submit jobs again for files whose
            // jobs are now cancelled.
            pendingThumbnails.clear();
            // shutdownNow interrupts the running job and returns the queued jobs that never
            // started; only their count is logged.
            int size = thumbnailExecutor.shutdownNow().size();
            AppLog.info("FileVideoFrag", "Runnable size: " + size);
            thumbnailExecutor = null;
        }
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        if (renameDialog != null && renameDialog.isShowing()) {
            renameDialog.dismiss();
        }
        // The popup is dismissed only while it is showing, because its dismiss listener resets
        // menuShowing.
        if (moreMenu != null && menuShowing) {
            moreMenu.dismiss();
        }
        dismissMessage();
        // Assumes onStart ran first; the worker opens and closes its own Realm and never uses this
        // one.
        realm.close();
    }

    /**
     * Binds VideoFileInfo entries to rows and carries the per-row actions. Those actions change
     * files on disk and then rescan through the fragment.
     */
    public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {
        private List<VideoFileInfo> videos;
        private final TypedValue typedValue = new TypedValue();
        private int selectableBackground;

        /**
         * The theme lookup stores the selectable-background resource id in selectableBackground,
         * which the code shown never reads.
         */
        public VideoAdapter(Context context, List<VideoFileInfo> videos) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            selectableBackground = typedValue.resourceId;
            // With an empty list the field stays null, so getItemCount reports 0 for this adapter
            // even if visibleItems is filled later.
            if (videos.size() > 0) {
                this.videos = videos;
            }
        }

        /**
         * The file path reaches TrimmerActivity as the "EXTRA_VIDEO_PATH" extra.
         */
        private void openTrimmer(String filePath) {
            FileBrowserActivity.setLaunchedExternally(true);
            Intent videoTrimmer = new Intent(getActivity(), TrimmerActivity.class);
            videoTrimmer.putExtra("EXTRA_VIDEO_PATH", filePath);
            startActivity(videoTrimmer);
        }

        /**
         * The media scan runs first, and the share intent is built only in its callback, because
         * the content URI to share is the one the scanner returns.
         */
        private void shareVideo(final String name, String path) {
            FileBrowserActivity.setLaunchedExternally(true);
            MediaScannerConnection.scanFile(getActivity(), new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        // Called when the scan completes; the chooser lets the user pick the
                        // receiving app and grants read access to the shared URI.
                        public void onScanCompleted(String path, Uri uri) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("video/*");
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, name);
                            shareIntent.putExtra(Intent.EXTRA_TITLE, name);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.gallery_share)));
                        }
                    });
        }

        /**
         * Builds the new path by swapping the old name for the new one in the full path; for
         * example "/x/clip.mp4" with "clip.mp4" and "demo.mp4" becomes "/x/demo.mp4".
         */
        private void renameVideo(String currentPath, String currentName, String newName) {
            String newPath = currentPath.replace(currentName, newName);
            File sourceFile = new File(currentPath);
            File newFile = new File(newPath);
            // If the source file no longer exists, nothing is renamed and the list is left
            // unchanged.
            if (sourceFile.exists()) {
                sourceFile.renameTo(newFile);
                // Both paths are scanned so the media store drops the old entry and indexes the
                // new one.
                StorageUtils.scanFile(getActivity(), currentPath);
                StorageUtils.scanFile(getActivity(), newPath);
                videoItems.clear();
                visibleItems.clear();
                // A full rescan rather than an in-place edit keeps the date ordering and both
                // lists consistent.
                loadVideos(recordingDir);
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * The actual delete runs only from the positive button; the negative button just closes
         * the dialog.
         */
        private void confirmDelete(final String filePath) {
            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
            deleteDialog.setMessage(R.string.gallery_del_dialog);
            deleteDialog.setTitle(R.string.gallery_del);
            deleteDialog.setPositiveButton(R.string.gallery_confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deleteVideo(filePath);
                        }
                    });
            deleteDialog.setNegativeButton(R.string.gallery_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            // The dialog is kept in the fragment field so onStop can dismiss it if it is still
            // showing.
            FileVideoFragment.this.deleteDialog = deleteDialog.create();
            FileVideoFragment.this.deleteDialog.show();
        }

        /**
         * Wraps the EditText in a FrameLayout so a left margin can be applied inside the dialog
         * view.
         */
        private void showRenameDialog(final String currentPath, final String currentName) {
            AlertDialog.Builder renameDialogBuilder = new AlertDialog.Builder(getActivity());
            final EditText input = new EditText(getActivity());
            FrameLayout container = new FrameLayout(getActivity());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
            input.setLayoutParams(params);
            container.addView(input);

            renameDialogBuilder.setMessage(R.string.gallery_rename_dialog);
            renameDialogBuilder.setTitle(R.string.gallery_rename);
            renameDialogBuilder.setView(container);
            renameDialogBuilder.setPositiveButton(R.string.gallery_confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // An empty entry does nothing. Any other text gets ".mp4" appended, so
                            // typing "demo" renames the file to "demo.mp4".
                            String newName = input.getText().toString();
                            if (!newName.equals("")) {
                                newName = newName + ".mp4";
                                renameVideo(currentPath, currentName, newName);
                            }
                        }
                    });
            renameDialogBuilder.setNegativeButton(R.string.gallery_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            FileVideoFragment.this.renameDialog = renameDialogBuilder.create();
            FileVideoFragment.this.renameDialog.show();
        }

        /**
         * Deletes the file, rescans its path so the media store drops it, then reloads the list.
         * Nothing happens if the file is already gone.
         */
        private void deleteVideo(String path) {
            File sourceFile = new File(path);
            if (sourceFile.exists()) {
                sourceFile.delete();
                StorageUtils.scanFile(getActivity(), path);
                videoItems.clear();
                visibleItems.clear();
                loadVideos(recordingDir);
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Reads the duration of the entry at position through MediaMetadataRetriever.
         */
        private long getVideoDuration(int position) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            long durationMillis = 0;
            try {
                retriever.setDataSource(videos.get(position).getPath());
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Any failure, such as an unreadable file or missing metadata, leaves the result
                // at 0, which the trim check treats as too short.
                durationMillis = Long.parseLong(time);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // release() declares IOException from API 29 on
                try { retriever.release(); } catch (java.io.IOException ignored) { }
            }
            // The value is in milliseconds, so 2500 means 2.5 seconds.
            return durationMillis;
        }

        /**
         * Returns true exactly when MediaMetadataRetriever accepts the path as a data source, and
         * false on any exception.
         */
        private boolean isValidVideo(String path) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // release() declares IOException from API 29 on
                try { retriever.release(); } catch (java.io.IOException ignored) { }
            }
            return false;
        }

        @Override
        public int getItemCount() {
            // Reports 0 while the list field is null.
            return videos == null ? 0 : videos.size();
        }

        @Override
        public VideoAdapter.VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return buildViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final VideoAdapter.VideoViewHolder holder, final int position) {
            bindVideoItem(holder, position);
        }


        /**
         * Fills one row and attaches its listeners. Listeners look up the list by the captured
         * position at click time, so they act on whatever entry sits at that index then.
         */
        public void bindVideoItem(final VideoViewHolder holder, final int position) {
            String name = videos.get(position).getName();
            final String path = videos.get(position).getPath();
            String size = videos.get(position).getSizeText();
            java.util.Date time = videos.get(position).getDate();
            // A row whose entry has an empty name, path or size, or no date, gets no text and no
            // listeners.
            if (!name.equals("") && !path.equals("") && !size.equals("") && time != null) {
                holder.nameText.setText(name);
                holder.sizeText.setText(videos.get(position).getSizeText());
                holder.dateText.setText(videos.get(position).getDate().toString());
                // The file is opened through a FileProvider content URI with read and write
                // grants, so the receiving player can open a file owned by this app.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FileBrowserActivity.setLaunchedExternally(true);
                        Uri videoUri = FileProvider.getUriForFile(getActivity(),
                                "com.syrafen.ezscreencorder.provider", new File(videos.get(position).getPath()));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.setDataAndType(videoUri, "video/mp4");
                        startActivity(intent);
                    }
                });
                // The activity is captured here for use from the worker thread.
                final String videoName = videos.get(position).getName();
                final Activity activity = getActivity();
                // A null record means no length is stored for this file name yet.
                final VideoRecord record = RealmVideos.findVideo(realm, videoName);
                // The thumbnail cache key is the part of the name before ".mp4" plus ".jpg"; for
                // example "clip.mp4" becomes "clip.jpg". split takes a regex, so the "." is escaped.
                final String thumbnailPath = StorageUtils.findCachedFile(getActivity(), videos.get(position).getName().split("\\.mp4")[0] + ".jpg");

                // The cached length and thumbnail are used only when both exist; otherwise the
                // placeholder is shown and the worker fills in whichever is missing.
                if (record != null && thumbnailPath != null) {
                    AppLog.debug("FileVideoFrag", "Name string using cache,:" + record.getVideoName());
                    holder.durationText.setText(record.getVideoLength());
                    AppLog.debug("FileVideoFrag", "get thumb from cache");
                    Uri uri = Uri.fromFile(new File(thumbnailPath));
                    Picasso.get().load(uri).fit().centerCrop().placeholder(R.drawable.video_view).into(holder.thumbnailView);
                } else {
                    // Placeholder values stay until the worker's notifyItemChanged makes the row
                    // bind again.
                    holder.durationText.setText("00:00:00");
                    Picasso.get().load(R.drawable.video_view).fit().centerCrop().placeholder(R.drawable.video_view).into(holder.thumbnailView);
                    // length and thumbnail are computed on the worker thread, one job per file
                    if (thumbnailExecutor != null && !thumbnailExecutor.isShutdown()) {
                        // The check and the add both run on the UI thread, so rebinding a row
                        // before its job finishes does not queue a duplicate.
                        if (!pendingThumbnails.contains(videoName)) {
                            pendingThumbnails.add(videoName);
                            thumbnailExecutor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    // Realm instances are confined to one thread, so the job opens
                                    // its own instance and closes it in the finally block.
                                    Realm bgRealm = Realm.getDefaultInstance();
                                    try {
                                        AppLog.debug("FileVideoFrag", "processing task of: " + videoName);
                                        // Checks whether shutdownNow in onStop interrupted this job.
                                        // The early return still closes bgRealm and frees the name.
                                        if (Thread.currentThread().isInterrupted()) {
                                            AppLog.debug("FileVideoFrag", "this thread is interrupted" + videoName);
                                            return;
                                        }
                                        // Set when the job stores anything new, so the row is
                                        // redrawn only if it will look different.
                                        boolean isListChange = false;
                                        // The stored length comes from
                                        // StorageUtils.getVideoDuration with true, and the
                                        // millisecond check below calls it with false.
                                        if (record == null) {
                                            // The job captured the path at bind time, so a list reloaded
                                            // before it runs cannot point it at a different file.
                                            String videoLength = StorageUtils.getVideoDuration(path, true);
                                            if (videoLength != null) {
                                                RealmVideos.saveVideo(bgRealm, videoName, videoLength);
                                                isListChange = true;
                                            } else {
                                                AppLog.warn("FileVideoFrag", "Fail to get getVideoLength of " + videoName);
                                            }
                                        }
                                        // A thumbnail is made only for clips of at least 2000 ms;
                                        // for example "1500" is skipped with a warning, and "2400"
                                        // gets a mini thumbnail.
                                        if (thumbnailPath == null) {
                                            String videoLength = StorageUtils.getVideoDuration(path, false);
                                            if (videoLength != null && Integer.parseInt(videoLength) >= 2000 && !videoLength.isEmpty()) {
                                                Bitmap thumbnail = StorageUtils.getVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                                                if (thumbnail != null) {
                                                    // The file is saved under the same
                                                    // name-before-".mp4" plus ".jpg" key that the bind
                                                    // lookup uses, so the next bind finds it.
                                                    StorageUtils.saveBitmap(activity, videoName.split("\\.mp4")[0] + ".jpg", thumbnail);
                                                    // The bitmap is recycled once it has been written to
                                                    // disk.
                                                    thumbnail.recycle();
                                                    isListChange = true;
                                                }
                                            } else {
                                                AppLog.warn("FileVideoFrag", "This video is too short to get thumbnail: " + videoName);
                                            }
                                        }
                                        // When the row binds again, the record and the cache file
                                        // are both found, so the row takes the cached branch and
                                        // no new job is queued.
                                        if (isListChange) {
                                            // The activity was taken at bind time, as getActivity()
                                            // returns null once the fragment is detached.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Refreshes the index captured at bind time; if a
                                                    // reload has moved entries, a different row is
                                                    // redrawn.
                                                    adapter.notifyItemChanged(position);
                                                }
                                            });
                                        }
                                    } finally {
                                        // Runs on every exit, including the early return after an
                                        // interrupt, so the name can be queued again later.
                                        pendingThumbnails.remove(videoName);
                                        bgRealm.close();
                                    }
                                }
                            });
                        } else {
                            AppLog.warn("FileVideoFrag", "This job is already in worker pool: " + videoName);
                        }
                    }
                }
                holder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap creates a new popup and stores it in moreMenu, replacing the
                        // previous reference.
                        moreMenu = new PopupMenu(getActivity(), holder.moreButton);
                        moreMenu.getMenuInflater().inflate(R.menu.file_frag_more_menu, moreMenu.getMenu());
                        moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.share:
                                        shareVideo(videos.get(position).getName(), videos.get(position).getPath());
                                        return true;
                                    case R.id.rename:
                                        showRenameDialog(videos.get(position).getPath(), videos.get(position).getName());
                                        return true;
                                    case R.id.delete:
                                        confirmDelete(videos.get(position).getPath());
                                        return true;
                                    case R.id.trim:
                                        // Trimming needs a readable duration of more than 2000 ms;
                                        // a failed read also counts as 0 and takes the too-short
                                        // branch.
                                        if (getVideoDuration(position) > 2000) {
                                            if (isValidVideo(videos.get(position).getPath())) {
                                                openTrimmer(videos.get(position).getPath());
                                            } else {
                                                // video cannot be read
                                                showMessage(1001);
                                            }
                                        } else {
                                            // video too short to trim
                                            showMessage(1002);
                                        }
                                        return true;
                                    default:
                                        return true;
                                }
                            }
                        });
                        // Resets the flag on any dismissal, whether from a selection, a tap
                        // outside or onStop.
                        moreMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                menuShowing = false;
                            }
                        });
                        moreMenu.show();
                        // Set after show() so onStop knows the popup is open.
                        menuShowing = true;
                    }
                });
            }
        }

        /**
         * Inflates the file_view row layout without attaching it; RecyclerView attaches the row
         * itself.
         */
        public VideoAdapter.VideoViewHolder buildViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_view, parent, false);
            return new VideoViewHolder(view);
        }

        /**
         * Looks up each row's child views once, so binding does not search the layout again.
         */
        public class VideoViewHolder extends RecyclerView.ViewHolder {
            public final ImageView thumbnailView;
            public final TextView nameText;
            public final TextView durationText;
            public final TextView sizeText;
            public final TextView dateText;
            public final ImageButton moreButton;
            public final View itemView;

            /**
             * The passed view is also stored in its own itemView field, which the click listener
             * setup uses.
             */
            public VideoViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                thumbnailView = (ImageView) itemView.findViewById(R.id.image_thumb);
                nameText = (TextView) itemView.findViewById(R.id.text_name);
                durationText = (TextView) itemView.findViewById(R.id.text_second_row);
                sizeText = (TextView) itemView.findViewById(R.id.text_size);
                dateText = (TextView) itemView.findViewById(R.id.text_date);
                moreButton = (ImageButton) itemView.findViewById(R.id.more_button);
            }

            @Override
            public String toString() {
                // Adds the row's file name to the default description, which helps when logging a
                // holder.
                return super.toString() + " '" + nameText.getText();
            }
        }
    }
}
