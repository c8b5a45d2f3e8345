/*
 * Lists the files whose names contain "mp4" in an "edit" folder on external storage, shows them in
 * a RecyclerView and lets the user play, share, rename or delete each one. onCreateView builds the
 * folder path from a preference, loadVideos scans that folder into the videos and displayedVideos
 * lists, and TrimmedVideoAdapter binds rows from displayedVideos. When a row has no duration
 * stored in Realm or no cached thumbnail, bindVideo queues a job on a single-thread executor that
 * fills these in and then rebinds that row. onStart must run before rows are bound, because it
 * creates the executor and opens the Realm that bindVideo queries; onStop shuts both down. Rename
 * and delete change the file, rescan it for the media store and reload both lists.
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
import android.view.MenuInflater;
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
import com.syrafen.ezscreencorder.database.RealmVideos;
import com.syrafen.ezscreencorder.database.VideoRecord;
import com.syrafen.ezscreencorder.ui.EmptyRecycleView;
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

public class TrimmedVideoFragment extends Fragment {

    /**
     * Both lists are filled by loadVideos; displayedVideos is the list object handed to the
     * adapter, so refreshes clear and refill it in place.
     */
    List<VideoFileInfo> displayedVideos = new ArrayList<>();
    List<VideoFileInfo> videos = new ArrayList<>();
    /**
     * Always prints two decimals and needs no integer digit, so 1.5 becomes "1.50" and 0.5 becomes
     * ".50".
     */
    DecimalFormat sizeFormat = new DecimalFormat("###.00");
    TrimmedVideoAdapter adapter;
    private File videoDir;
    private Dialog deleteDialog;
    private Dialog renameDialog;
    EmptyRecycleView recyclerView;
    private File cacheDir;
    private ExecutorService executor;
    /**
     * Used as the storage folder name when the "pf_cat_dir_list" preference is unset.
     */
    public String appName = "Ez ScreenCorder";
    private String folderName = "edit";
    /**
     * Names of videos whose background job is queued or running; the UI thread adds names and the
     * worker removes them, hence a concurrent queue.
     */
    private ConcurrentLinkedQueue<String> pendingThumbs = new ConcurrentLinkedQueue<>();

    //realmDB
    Realm realm;


    public static TrimmedVideoFragment newInstance() {
        AppLog.debug("FileTrimmedVideoFrag", "create fragment");
        return new TrimmedVideoFragment();
    }

    /**
     * Binds one row per VideoFileInfo and owns the row actions: play, the share/rename/delete menu
     * and their dialogs.
     */
    public class TrimmedVideoAdapter extends RecyclerView.Adapter<TrimmedVideoAdapter.VideoViewHolder> {
        private List<VideoFileInfo> items;
        private final TypedValue typedValue = new TypedValue();
        private int selectableBackground;


        public TrimmedVideoAdapter(Context context, List<VideoFileInfo> items) {
            // Resolves the theme's selectableItemBackground attribute into a resource id.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            selectableBackground = typedValue.resourceId;
            if (items.size() > 0) {
                this.items = items;
            }
        }

        @Override
        public int getItemCount() {
            // items stays null when the constructor was given an empty list, so the count falls
            // back to 0 in that case.
            return items == null ? 0 : items.size();
        }


        @Override
        public TrimmedVideoAdapter.VideoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createVideoViewHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(TrimmedVideoAdapter.VideoViewHolder videoViewHolder, int position) {
            bindVideo(videoViewHolder, position);
        }

        public void bindVideo(final TrimmedVideoAdapter.VideoViewHolder holder, final int position) {
            String title = items.get(position).getName();
            final String filePath = items.get(position).getPath();
            String size = items.get(position).getSizeText();
            java.util.Date date = items.get(position).getDate();
            // A row is only filled, and only gets its click and menu listeners, when name, path
            // and size are non-empty and a date is present.
            if (!title.equals("") && !filePath.equals("") && !size.equals("") && date != null) {
                holder.nameText.setText(title);
                holder.sizeText.setText(items.get(position).getSizeText());
                holder.dateText.setText(items.get(position).getDate().toString());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Called before handing off to another app's activity; the file is passed
                        // as a FileProvider content URI with read and write grants rather than as
                        // a file path.
                        FileBrowserActivity.setLaunchedExternally(true);
                        Uri videoURI = FileProvider.getUriForFile(getActivity(),
                                "com.syrafen.ezscreencorder.provider", new File(items.get(position).getPath()));
                        Intent superVideoIntent = new Intent(Intent.ACTION_VIEW);
                        superVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        superVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        superVideoIntent.setDataAndType(videoURI, "video/mp4");
                        startActivity(superVideoIntent);
                    }
                });
                //Setup layout
                final String videoName = items.get(position).getName();
                final Activity activity = getActivity();
                // Both lookups are keyed by file name: the Realm record holds the display
                // duration, and the cached thumbnail is named after the video with ".mp4" cut off,
                // so "clip.mp4" looks for "clip.jpg".
                final VideoRecord record = RealmVideos.findVideo(realm, videoName);
                final String cacheFilePath = StorageUtils.findCachedFile(getActivity()
                        , items.get(position).getName().split("\\.mp4")[0] + ".jpg");
                // The cached image and stored length are shown only when both exist; otherwise the
                // row shows the default image and "00:00:00" and a background job is queued.
                if (record != null && cacheFilePath != null) {
                    AppLog.debug("FileTrimmedVideoFrag", "Name string using cache,:" + record.getVideoName());
                    holder.secondRowText.setText(record.getVideoLength());
                    AppLog.debug("FileTrimmedVideoFrag", "get thumb from cache");
                    Uri thumbUri = Uri.fromFile(new File(cacheFilePath));
                    Picasso.get()
                            .load(thumbUri)
                            .fit()
                            .centerCrop()
                            .placeholder(R.drawable.video_view)
                            .into(holder.thumbView);

                } else {
                    //show default image
                    holder.secondRowText.setText("00:00:00");
                    Picasso.get()
                            .load(R.drawable.video_view)
                            .fit()
                            .centerCrop()
                            .placeholder(R.drawable.video_view)
                            .into(holder.thumbView);

                    // The executor is null between onStop and the next onStart, and a shut-down
                    // executor takes no jobs, so in those cases the row keeps the default image.
                    if (executor != null && !executor.isShutdown()) {
                        // Skips queuing a second job for a name that already has one pending;
                        // contains and add both run on the UI thread, so no other thread adds in
                        // between.
                        if (!pendingThumbs.contains(videoName)) {
                            pendingThumbs.add(videoName);
                            executor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    boolean needRefresh = false;
                                    // The worker thread opens its own Realm instance because the
                                    // fragment's realm field belongs to the UI thread; it is
                                    // closed however the task ends.
                                    final Realm realm = Realm.getDefaultInstance();
                                    try {
                                        AppLog.debug("FileTrimmedVideoFrag", "processing task of: " + videoName);
                                        //Setup text
                                        if (Thread.currentThread().isInterrupted()) {
                                            AppLog.debug("FileTrimmedVideoFrag", "this thread is interrupted" + videoName);
                                        } else {

                                            // record was read at bind time, so the duration is
                                            // only fetched and saved when Realm had nothing for
                                            // this name.
                                            if (record == null) {
                                                // Passing true asks for the display form of the
                                                // duration, which is stored in Realm and shown in the
                                                // second row; the thumbnail step asks for the raw form.
                                                String durationString = StorageUtils.getVideoDuration(filePath, true);
                                                if (durationString != null) {
                                                    RealmVideos.saveVideo(realm, videoName, durationString);
                                                    needRefresh = true;
                                                } else {
                                                    AppLog.warn("FileTrimmedVideoFrag", "Fail to get getVideoLength of " + videoName);
                                                }
                                            }

                                            //Setup image
                                            if (cacheFilePath == null) {
                                                String duration = StorageUtils.getVideoDuration(filePath, false);
                                                // The raw duration is parsed as an integer; a value
                                                // below 2000 leaves the default image and logs a
                                                // warning.
                                                if (duration != null && Integer.parseInt(duration) >= 2000 && !duration.isEmpty()) {
                                                    // Save the thumbnail to the cache
                                                    Bitmap bmp = StorageUtils.getVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
                                                    if (bmp != null) {
                                                        // Saved under the same ".jpg" name that
                                                        // findCachedFile looks up at bind time; the bitmap
                                                        // is recycled right after to free its pixels.
                                                        StorageUtils.saveBitmap(activity, videoName.split("\\.mp4")[0] + ".jpg", bmp);
                                                        bmp.recycle();
                                                        needRefresh = true;
                                                    }
                                                } else {
                                                    AppLog.warn("FileTrimmedVideoFrag", "This video is too short to get thumbnail: " + videoName);
                                                }
                                            }

                                            if (needRefresh) {
                                                // The activity was taken at bind time, as getActivity()
                                                // returns null once the fragment is detached.
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Rebinds only the row at the position captured when
                                                        // this job was queued; on that bind the record and
                                                        // cached file are found, so the cached branch is
                                                        // taken. A clip under 2000 is rebound with no image,
                                                        // queues again, and that job only logs.
                                                        adapter.notifyItemRangeChanged(position, 1);
                                                    }
                                                });
                                            }
                                        }
                                    } finally {
                                        pendingThumbs.remove(videoName);
                                        realm.close();
                                    }
                                }
                            });
                        } else {
                            AppLog.warn("FileTrimmedVideoFrag", "This job is already in worker pool: " + videoName);
                        }
                    }
                }
                //More menu button
                holder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(getActivity(), holder.moreButton);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.file_trimed_frag_more_menu, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            // Every action indexes items with the position captured when the row
                            // was bound.
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.share:
                                        shareVideo(items.get(position).getName(), items.get(position).getPath());
                                        break;
                                    case R.id.rename:
                                        showRenameDialog(items.get(position).getPath(), items.get(position).getName());
                                        break;
                                    case R.id.delete:
                                        showDeleteDialog(items.get(position).getPath());
                                        break;
                                    default:
                                        break;
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                });
            }
        }

        /**
         * On confirm, deletes the file and then asks the media scanner to update its entry for the
         * removed path.
         */
        public void showDeleteDialog(final String path) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.gallery_del_dialog);
            builder.setTitle(R.string.gallery_del);
            // Add the buttons
            builder.setPositiveButton(R.string.gallery_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    deleteVideo(path);
                    StorageUtils.scanFile(getActivity(), path);
                }
            });
            builder.setNegativeButton(R.string.gallery_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            // Create the AlertDialog
            deleteDialog = builder.create();
            deleteDialog.show();
        }

        public void shareVideo(final String Name, String path) {
            FileBrowserActivity.setLaunchedExternally(true);
            // The file is scanned first because the content URI put in EXTRA_STREAM comes from the
            // scan-completed callback; the chooser is only started once that callback runs.
            MediaScannerConnection.scanFile(getActivity(),
                    new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("video/*");
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, Name);
                            shareIntent.putExtra(Intent.EXTRA_TITLE, Name);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.gallery_share)));
                        }
                    });
        }

        /**
         * Builds the target path by replacing fromName inside the full path, e.g. "/x/edit/a.mp4"
         * with "a.mp4" to "b.mp4" becomes "/x/edit/b.mp4", then scans both old and new paths.
         */
        public void renameVideo(String path, String fromName, String toName) {
            String folderStr = path;
            String fileStr = fromName;
            path = folderStr.replace(fileStr, toName);
            File file = new File(folderStr);
            File to = new File(path);
            if (file.exists()) {
                file.renameTo(to);
                StorageUtils.scanFile(getActivity(), folderStr);
                StorageUtils.scanFile(getActivity(), path);
                //refresh
                videos.clear();
                displayedVideos.clear();
                loadVideos(videoDir);
                adapter.notifyDataSetChanged();
            }
        }

        public void deleteVideo(String path) {
            File file = new File(path);
            // Nothing happens, not even a refresh, when the file is already gone.
            if (file.exists()) {
                file.delete();
                StorageUtils.scanFile(getActivity(), path);
                videos.clear();
                displayedVideos.clear();
                loadVideos(videoDir);
                adapter.notifyDataSetChanged();
            }
        }

        private void showRenameDialog(final String path, final String name) {
            //Setup dialog layout
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final EditText input = new EditText(getActivity());
            // The EditText sits in a FrameLayout so its margin layout params have a parent to
            // apply in.
            FrameLayout container = new FrameLayout(getActivity());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
            input.setLayoutParams(params);
            container.addView(input);

            builder.setMessage(R.string.gallery_rename_dialog);
            builder.setTitle(R.string.gallery_rename);
            builder.setView(container);
            // Add the buttons
            builder.setPositiveButton(R.string.gallery_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String newName = input.getText().toString();
                    // Empty input is ignored; ".mp4" is appended, so typing "trip" renames the
                    // file to "trip.mp4".
                    if (!newName.equals("")) {
                        renameVideo(path, name, newName + ".mp4");
                    }
                }
            });
            builder.setNegativeButton(R.string.gallery_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            // Create the AlertDialog
            renameDialog = builder.create();
            renameDialog.show();
        }

        public VideoViewHolder createVideoViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_view, parent, false);
            return new VideoViewHolder(v);
        }

        public class VideoViewHolder extends RecyclerView.ViewHolder {
            public final View itemView;
            public final ImageView thumbView;
            public final TextView nameText;
            public final TextView secondRowText;
            public final TextView sizeText;
            public final TextView dateText;
            public final ImageButton moreButton;


            public VideoViewHolder(View view) {
                super(view);
                itemView = view;
                thumbView = itemView.findViewById(R.id.image_thumb);
                nameText = itemView.findViewById(R.id.text_name);
                secondRowText = itemView.findViewById(R.id.text_second_row);
                sizeText = itemView.findViewById(R.id.text_size);
                dateText = itemView.findViewById(R.id.text_date);
                moreButton = itemView.findViewById(R.id.more_button);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + nameText.getText();
            }

        }
    }

    /**
     * Appends to videos and displayedVideos without clearing them, so every caller clears both
     * first.
     */
    private void loadVideos(File videoDir) {
        // listFiles returns null for a missing folder; the loop then throws and the catch leaves
        // the lists empty, after which sorting still runs.
        File[] fileList = videoDir.listFiles();
        try {
            for (File file : fileList) {
                Date lastModDate = new Date(file.lastModified());
                // Directories and names without "mp4" are skipped.
                if (file.isDirectory() || !file.getName().contains("mp4")) {
                } else {
                    // Size text uses 1024 steps: 500 bytes gives "500.0 Byte", 1536 gives "1.50
                    // KB", and 3145728 gives "3.00 MB".
                    float fpath = file.length();
                    String size;
                    if (fpath < 1024) {
                        size = fpath + " Byte";
                    } else if (fpath >= 1024 && fpath < 1024 * 1024) {
                        size = sizeFormat.format(fpath / 1024) + " KB";
                    } else if (fpath >= 1024 * 1024 && fpath < 1024 * 1024 * 1024) {
                        size = sizeFormat.format(fpath / (1024 * 1024)) + " MB";
                    } else {
                        size = sizeFormat.format(fpath / (1024 * 1024 * 1024)) + " GB";
                    }
                    videos.add(new VideoFileInfo(file.getName(), size, lastModDate, file.getAbsolutePath(), "file_icon"));
                }
            }
        } catch (Exception e) {
        }
        // Sorted by VideoFileInfo's own ordering and then reversed, so the list ends up in the
        // opposite of that natural order.
        Collections.sort(videos);
        Collections.reverse(videos);
        displayedVideos.addAll(videos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug("FileTrimmedVideoFrag", "onCreateView");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String mainPath = sp.getString("pf_cat_dir_list", appName);
        // With the preference unset this is the external storage root, then "Ez ScreenCorder",
        // then "edit".
        String path = Environment.getExternalStorageDirectory().toString() + "/" + mainPath + "/" + folderName;
        View rootView = inflater.inflate(R.layout.file_recycle_view, container, false);
        videoDir = new File(path);
        // The "app_directory" folder under the app cache is created when absent; mkdir makes only
        // that one level.
        cacheDir = new File(getActivity().getCacheDir(), "app_directory");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        // Lists are cleared because the fragment keeps them across view re-creation and loadVideos
        // only appends.
        videos.clear();
        displayedVideos.clear();
        loadVideos(videoDir);
        /*no data*/
        RelativeLayout emptyRL = rootView.findViewById(R.id.empty_view);
        TextView emptyTextView = (TextView) rootView.findViewById(R.id.empty_view_txt);
        ImageView emptyImageView = (ImageView) rootView.findViewById(R.id.empty_view_img);
        emptyTextView.setText(getResources().getString(R.string.file_trim_manager_empty));
        emptyImageView.setImageResource(R.drawable.cut);
        /*recycler view*/
        recyclerView = (EmptyRecycleView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        adapter = new TrimmedVideoAdapter(getActivity(), displayedVideos);
        recyclerView.setAdapter(adapter);
        // The empty-state layout with its text and icon is handed to the recycler for use when
        // there are no videos.
        recyclerView.setEmptyView(emptyRL);
        return rootView;
    }

    /**
     * onDestroy, onDetach, onPause and onResume only log; executor and Realm setup and teardown
     * live in onStart and onStop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug("FileTrimmedVideoFrag", "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLog.debug("FileTrimmedVideoFrag", "onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug("FileTrimmedVideoFrag", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("FileTrimmedVideoFrag", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.debug("FileTrimmedVideoFrag", "onStart");
        // A fresh single-thread executor is made whenever onStop has nulled the old one, so
        // thumbnail jobs run one at a time.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.debug("FileTrimmedVideoFrag", "onStop");
        if (executor != null) {
            // Pending names are cleared before shutdownNow so rows bound after the next onStart
            // can queue their jobs again; queued jobs never start and the running one is
            // interrupted.
            pendingThumbs.clear();
            executor.shutdownNow();
            executor = null;
        }
        // Open dialogs are dismissed so none stays open on a stopped fragment.
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        if (renameDialog != null && renameDialog.isShowing()) {
            renameDialog.dismiss();
        }
        // Closes the UI-thread Realm opened in onStart; worker jobs open and close their own.
        realm.close();
    }
}
