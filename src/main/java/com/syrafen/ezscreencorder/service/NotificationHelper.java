/*
 * Builds the app's two notifications from the Recorder's state. The ongoing control notification
 * (id 101) offers record, settings and exit actions while idle, and only a stop action while
 * recording. The heads-up notification (id 102) reports how a recording ended, with share, edit
 * and delete buttons after a successful save. Every button sends a PendingIntent that targets
 * ScreenService with its own action string, or opens SettingActivity or FileBrowserActivity. The
 * Context is held weakly, so both builders do nothing when it is gone.
 */
package com.syrafen.ezscreencorder.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.activity.SettingActivity;
import com.syrafen.ezscreencorder.encoder.Recorder;
import com.syrafen.ezscreencorder.filemanager.FileBrowserActivity;

import java.lang.ref.WeakReference;

public class NotificationHelper
{
    private final WeakReference<Context> contextRef;

    private NotificationManager notificationManager;

    private Notification notification;
    private final Recorder serviceState;

    public NotificationHelper(Context context, Recorder recorder)
    {
        contextRef = new WeakReference<>(context);
        serviceState = recorder;
        notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    /**
     * Maps a white icon id to the variant that suits the platform: white on Lollipop and later,
     * black on older versions.
     */
    public int resolveIconRes(int res) {
        boolean change_layout = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        // Any id not in the switch falls through to this default, so it yields the white play icon
        // on every version.
        int new_res = R.drawable.ic_play_arrow_white_24dp;
        switch (res) {
            case R.drawable.ic_exit_to_app_white_24dp:
                new_res = change_layout ? R.drawable.ic_exit_to_app_white_24dp : R.drawable.ic_exit_to_app_black_24dp;
                break;
            case R.drawable.ic_play_arrow_white_24dp:
                new_res =  change_layout ? R.drawable.ic_play_arrow_white_24dp : R.drawable.ic_play_arrow_black_24dp;
                break;
            case R.drawable.ic_settings_input_component_white_24dp:
                new_res =  change_layout ? R.drawable.ic_settings_input_component_white_24dp : R.drawable.ic_settings_input_component_black_24dp;
                break;
            case R.drawable.ic_stop_white_24dp:
                new_res =  change_layout ? R.drawable.ic_stop_white_24dp : R.drawable.ic_stop_black_24dp;
                break;
            case R.drawable.ic_videocam_white_24dp:
                new_res =  change_layout ? R.drawable.ic_videocam_white_24dp : R.drawable.ic_videocam_black_24dp;
                break;
        }
        return new_res;
    }

    /**
     * Returns null when the Context has been collected. Otherwise it stores the built notification
     * in the notification field and returns it.
     */
    public Notification buildNotification()
    {
        Context context = contextRef.get();
        if(context == null)
            return null;

        // set pending intents
        Intent pending_i = new Intent(context, ScreenService.class);
        // Tapping the notification body either opens the main action or stops recording, depending
        // on the current recording state.
        if ( ! serviceState.isRecording() ) {
            pending_i.setAction("com.example.screenrecorder.action.main");
        } else {
            pending_i.setAction("com.example.screenrecorder.action.stop");
        }
        // All these PendingIntents share request code 0, but each uses a different action. Intents
        // with different actions are not equal, so each action gets its own PendingIntent instead
        // of replacing another.
        PendingIntent main_i = PendingIntent.getService(context, 0, pending_i, 0);

        pending_i = new Intent(context, ScreenService.class);
        pending_i.setAction("com.example.screenrecorder.action.prepare");
        PendingIntent record_i = PendingIntent.getService(context, 0, pending_i, 0);

        pending_i = new Intent(context, ScreenService.class);
        pending_i.setAction("com.example.screenrecorder.action.stop");
        PendingIntent stop_record_i = PendingIntent.getService(context, 0, pending_i, 0);

        pending_i = new Intent(context, ScreenService.class);
        pending_i.setAction("com.example.screenrecorder.action.stopforeground");
        PendingIntent stop_f_i = PendingIntent.getService(context, 0, pending_i, 0);

        pending_i = new Intent(context, SettingActivity.class);
        // A PendingIntent that starts an activity from outside an activity context needs NEW_TASK.
        // CLEAR_TASK makes the settings screen the only activity in that task.
        pending_i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent setting_i = PendingIntent.getActivity(context, 0, pending_i, 0);

        // The launcher bitmap is scaled to 128x128 for the large icon. It is decoded again on
        // every build.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.launcher);


        // Ongoing and maximum priority keep the control notification pinned and near the top of
        // the shade.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(contextRef.get())
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setTicker(context.getResources().getString(R.string.app_name))
                .setSmallIcon(resolveIconRes(R.drawable.ic_videocam_white_24dp))
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(main_i)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX);

        // Idle state gets three actions (record, settings, exit) with the start text; recording
        // gets only stop with the stop text.
        if ( ! serviceState.isRecording() ) {

            nb.addAction(resolveIconRes(R.drawable.ic_videocam_white_24dp),
                    context.getResources().getString(R.string.ctrl_record),
                    record_i)
                    .setContentText(context.getResources().getString(R.string.ctrl_content_start));

            nb.addAction(resolveIconRes(R.drawable.ic_settings_input_component_white_24dp),
                    context.getResources().getString(R.string.ctrl_settings),
                    setting_i);

            nb.addAction(resolveIconRes(R.drawable.ic_exit_to_app_white_24dp),
                    context.getResources().getString(R.string.ctrl_exit),
                    stop_f_i);

        }  else {

            nb.addAction(resolveIconRes(R.drawable.ic_stop_white_24dp),
                    context.getResources().getString(R.string.ctrl_stop),
                    stop_record_i)
                    .setContentText(context.getResources().getString(R.string.ctrl_content_stop));
        }

        // The notification is kept in a field as well as returned, so the caller and the helper
        // see the same instance.
        notification = nb.build();
        return notification;
    }

    /**
     * show notification in status bar and in drawer
     */
    public void showNotification()
    {
        // Re-posting with the fixed id 101 replaces the previous control notification, so calling
        // this after each state change updates it in place.
        notificationManager.notify(101, buildNotification());
    }

    /**
     * Shows the heads-up notice for how a recording ended: 0 saved (type 1, with its buttons),
     * 1 stopped without a finished file (type 0), 2 encoder error, 3 storage full.
     */
    public void setStopReason(int reason) {
        // Swaps 0 and 1 and passes 2 and 3 through unchanged. For example, reason 0 becomes type 1
        // and reason 1 becomes type 0.
        showHeadsUpNotification(reason == 0 ? 1 : reason == 1 ? 0 : reason);
    }

    public void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    public void showHeadsUpNotification(int type) { // 1 is success head up, 2 is encoder error, 3 is file error

        // As in buildNotification, nothing is shown once the Context has been collected.
        Context context = contextRef.get();
        if(context == null)
            return;

        // set pending intents
        Intent pending_i = new Intent(context, ScreenService.class);
        // Delete, edit and share all go to ScreenService with distinct actions, so the service
        // decides which file they apply to.
        pending_i.setAction("com.example.screenrecorder.action.file_delete");
        PendingIntent delete_i = PendingIntent.getService(context, 0, pending_i, 0);

        pending_i = new Intent(context, ScreenService.class);
        pending_i.setAction("com.example.screenrecorder.action.file_edit");
        PendingIntent editIntent = PendingIntent.getService(context, 0, pending_i, 0);

        pending_i = new Intent(context, ScreenService.class);
        pending_i.setAction("com.example.screenrecorder.action.file_share");
        PendingIntent share_file_i = PendingIntent.getService(context, 0, pending_i, 0);

        // The storage-full notice opens the file browser in a fresh task so the user can free
        // space.
        pending_i = new Intent(context, FileBrowserActivity.class);
        pending_i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent fileMan_i = PendingIntent.getActivity(context, 0, pending_i, 0);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.launcher);

        // These base settings apply to every type. DEFAULT_ALL adds sound, vibration and lights,
        // and the content text falls back to an empty string when the current file's path is null.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(contextRef.get())
                .setSmallIcon(resolveIconRes(R.drawable.ic_videocam_white_24dp))
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setColor(context.getResources().getColor(android.R.color.holo_blue_dark))
                .setContentTitle(context.getResources().getString(R.string.headup_content))
                .setContentText(serviceState.getCurrentFile().getPath() != null ? serviceState.getCurrentFile().getPath() : "")
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX);

            // Type 0 keeps the saved-file text and tapping it edits, but it gets no buttons. Only
            // type 1 adds share, edit and delete.
            if ( type == 1 || type == 0) {
                nb.setContentTitle(context.getResources().getString(R.string.headup_content));
                nb.setContentIntent(editIntent);
                if (type == 1) {
                    nb.addAction(android.R.drawable.ic_menu_share, context.getResources().getString(R.string.headup_share_btn), share_file_i);
                    nb.addAction(android.R.drawable.ic_menu_edit, context.getResources().getString(R.string.headup_edit_btn), editIntent);
                    nb.addAction(android.R.drawable.ic_menu_delete, context.getResources().getString(R.string.headup_del_btn), delete_i);
                }
            } else if ( type == 3) {
                nb.setContentTitle(context.getResources().getString(R.string.headup_content_storage_error_title));
                nb.setContentIntent(fileMan_i);
                nb.setContentText(context.getResources().getString(R.string.headup_content_storage_error_content));
                nb.setLargeIcon(null);
            } else if ( type == 2) {
                // The encoder-error notice sets no content intent, so tapping it opens nothing.
                nb.setContentTitle(context.getResources().getString(R.string.headup_content_encode_error_title));
                nb.setContentText(context.getResources().getString(R.string.headup_content_encode_error_content));
                nb.setLargeIcon(null);
            }
        // The fixed id 102 is separate from the control notification's 101, so both can be shown
        // at once and cancelNotification can remove either.
        notificationManager.notify(102, nb.build());
    }

}
