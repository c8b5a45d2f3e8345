package com.syrafen.ezscreencorder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;

import com.syrafen.ezscreencorder.service.ScreenService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part in runs and tests: what a person grants, the encoders the phone lists, the
 * free space it has, and what a person sees (started activities, notifications, windows).
 */
public class Phone {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
    }

    // one AVC encoder, taking sizes up to 1920x1080 (level 4.1)
    public static void listAvcEncoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> out.put(in)));
    }

    public static void freeSpaceMb(int mb) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), mb * 256, mb * 256, mb * 256);
    }

    public static void setUpDevice() {
        grantAll();
        listAvcEncoder();
        freeSpaceMb(4096);
    }

    public static Intent nextStartedActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    // creates and starts the service the app asked for, with that very intent
    public static ScreenService startRequestedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        ServiceController<ScreenService> controller = Robolectric.buildService(ScreenService.class, intent);
        return controller.create().startCommand(0, 1).get();
    }

    public static void sendToService(ScreenService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    public static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    public static Notification foregroundNotification(Service service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    public static List<View> windows(Context context) {
        return new ArrayList<>(((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                context.getSystemService(Context.WINDOW_SERVICE))).getViews());
    }

    public static String describe(Notification n) {
        StringBuilder text = new StringBuilder();
        text.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append(" | actions:");
        if (n.actions != null) {
            for (Notification.Action action : n.actions) {
                text.append(' ').append(action.title);
            }
        }
        return text.toString();
    }

    public static String describe(View window) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        return window.getClass().getSimpleName() + " " + params.width + "x" + params.height + " at " + params.x + "," + params.y;
    }

    public static String name(Intent intent) {
        return intent == null ? "nothing" : intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
    }

    // each run is a new process: the app's process-wide settings read this run's preferences (not
    // those of the last run, whose background threads live on)
    public static void newProcess() {
        org.robolectric.util.ReflectionHelpers.setStaticField(com.syrafen.ezscreencorder.service.RecorderSettings.class,
                "preferences", android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app()));
    }

    public static void print(String line) {
        System.out.println("[phone] " + line);
    }

}
