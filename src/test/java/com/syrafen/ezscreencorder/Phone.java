/*
 * Simulates, over Robolectric shadows, the phone a test runs on: granted permissions, an AVC and
 * an AAC encoder, free storage, an accelerometer, a looping microphone and the running-process
 * list. It also reads back what the app showed through started intents, notifications and overlay
 * windows. setUpDevice must run first in each test, and it calls freshProcess before anything else
 * so static state left by an earlier test is cleared before the new phone is built. Later helpers
 * take intents from Robolectric's queues of started activities and services, so each intent can be
 * taken once, in the order the app sent it. runUntil drives the main looper in real time so work
 * on other threads can progress.
 */
package com.syrafen.ezscreencorder;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.karumi.dexter.DexterActivity;
import com.syrafen.ezscreencorder.service.RecorderSettings;
import com.syrafen.ezscreencorder.service.ScreenService;
import com.syrafen.ezscreencorder.ui.ServiceTipManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.Deflater;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part in runs and tests: what a person grants, the encoders the phone lists, the
 * free space it has, and what a person sees (started activities, notifications, windows).
 */
public class Phone {

    /**
     * The Robolectric application of the current test; each test gets a new one, which is why
     * freshProcess points statics back at it.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantAll() {
        // Grants the storage, microphone and camera permissions to the app; the overlay grant on
        // the next line is a separate, global setting that lets the app add windows over other
        // apps.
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
        // Input buffers hold one 1920x1080 frame at 12 bits per pixel (YUV 4:2:0), 1920*1080*3/2 =
        // 3,110,400 bytes; each deflated frame and its 4-byte start code are written into a 64 KiB
        // output buffer.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 64 * 1024,
                (in, out) -> {
                    // a frame becomes one sample: a start code and the deflated picture
                    if (in.hasRemaining()) {
                        // A new Deflater per frame keeps each sample independent of the frames
                        // before it; end() frees its native memory.
                        Deflater deflater = new Deflater();
                        deflater.setInput(in);
                        deflater.finish();
                        out.put(new byte[]{0, 0, 0, 1});
                        deflater.deflate(out);
                        deflater.end();
                    }
                }));
    }

    // one AAC encoder; its samples are the PCM it takes
    public static void listAacEncoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).build()).build());
        // Buffers are 1024 bytes each way, and copying input to output unchanged makes a
        // recording's audio samples the exact bytes the microphone source supplied.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                (in, out) -> out.put(in)));
    }

    public static void freeSpaceMb(int mb) {
        // ShadowStatFs reports 4096-byte blocks, so 256 blocks make 1 MiB: freeSpaceMb(4096)
        // registers 1,048,576 blocks as total, free and available, an empty disk of exactly that
        // size.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), mb * 256, mb * 256, mb * 256);
    }

    // a fresh process: Robolectric keeps the app's static fields from one test to the next
    // (an earlier test's service, never destroyed, would go on scanning with its worker)
    public static void freshProcess() {
        // serviceHandler is static and outlives the test that created it; it holds the service
        // only weakly, so get() may already return null if the old service was collected.
        if (ScreenService.serviceHandler != null) {
            ScreenService old = ((java.lang.ref.WeakReference<ScreenService>) ReflectionHelpers.getField(ScreenService.serviceHandler, "serviceRef")).get();
            if (old != null) {
                ((com.syrafen.ezscreencorder.service.BackgroundWorker) ReflectionHelpers.getField(old, "backgroundWorker")).release();
            }
        }
        // RecorderSettings keeps its preferences in a static field; pointing it at the new
        // application's default preferences keeps the app's reads and writes in the store the test
        // inspects.
        ReflectionHelpers.setStaticField(RecorderSettings.class, "preferences",
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app()));
        // FileProvider caches path strategies per authority; an empty map makes it rebuild them
        // against the new application's directories.
        ReflectionHelpers.setStaticField(android.support.v4.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        ((List<?>) ReflectionHelpers.getField(ServiceTipManager.getInstance(), "tips")).clear();
    }

    public static void setUpDevice() {
        // freshProcess goes first, so the preferences and caches the app reads during the later
        // steps already belong to this test's application.
        freshProcess();
        grantAll();
        // With an accelerometer registered, getDefaultSensor finds one, both for the app and for
        // shake().
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        listAvcEncoder();
        listAacEncoder();
        freeSpaceMb(4096);
    }

    // the system's permission dialog: opens the activity the app started to ask, and answers what
    // it asks (if it asks) as a person would; returns that activity
    public static Activity permissionDialog(boolean grant) {
        // Takes the next started activity intent, so it must be the one the permission library
        // launched to ask; setup() creates, starts and resumes that activity so it can make its
        // request.
        Activity asker = Robolectric.buildActivity(DexterActivity.class, nextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(asker).getLastRequestedPermission();
        // Null when the activity made no request; then no result is delivered and the activity is
        // returned as is.
        if (request != null) {
            if (grant) {
                // Granting before the callback means any permission check made inside the callback
                // already sees the granted state.
                grantAll();
            }
            int[] results = new int[request.requestedPermissions.length];
            // Every requested permission gets the same answer, so a partial grant cannot be
            // expressed here.
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            asker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        return asker;
    }

    // no activity of the app in front: the process keeps only its foreground service's importance
    public static void noActivityInFront() {
        // Replaces the whole running-process list with one entry for this process, so anything
        // reading it sees the app at foreground-service importance, not in the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    // a microphone hearing these bytes over and over, in real time (44.1 kHz, 16-bit mono)
    public static void microphone(final byte[] sound) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Read position in sound, kept across calls so each read continues where the previous
            // one stopped.
            int at;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    // 88,200 bytes per second is 44,100 samples of 2 bytes each; a 4,410-byte read
                    // sleeps 50 ms, so reads are paced like a real microphone.
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 bytes and writes nothing into the buffer.
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    // The index wraps modulo sound.length, so a 2-byte sound repeats those two
                    // bytes across every read.
                    buffer.put(sound[at++ % sound.length]);
                }
                return size;
            }
        });
    }

    // the phone shaken hard for 0.4 s
    public static void shake() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Nine events at 0 to 400,000,000 ns, one every 50 ms, each 20 on x and 0 on y and z;
        // setUpDevice must have added the accelerometer, or sensor is null.
        for (long t = 0; t <= 400_000_000L; t += 50_000_000L) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setTimestamp(t).setValues(new float[]{20, 0, 0}).build());
        }
    }

    // real time passes while the main thread serves its queue, until the condition holds (at most 20 s)
    public static boolean runUntil(BooleanSupplier condition) {
        // At most 2000 rounds of 10 ms each, 20 s in all; each round runs the tasks due on the
        // main looper, then sleeps so other threads can progress. An interrupt ends the wait
        // early.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        // A last idle and check, so the result also reflects tasks posted during the final sleep;
        // this runs even when the condition held from the start.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    // a person taps a notification's button
    public static void tap(ScreenService service, Notification.Action action) {
        // Delivers the PendingIntent's saved intent straight to this service instead of routing it
        // through the system, so the service must already exist.
        sendToService(service, shadowOf(action.actionIntent).getSavedIntent());
    }

    public static Intent nextStartedActivity() {
        // Removes and returns the oldest activity intent the app started; null when none is left.
        return shadowOf(app()).getNextStartedActivity();
    }

    // creates and starts the service the app asked for, with that very intent
    public static ScreenService startRequestedService() {
        // Takes the oldest started service intent; create() and then startCommand with flags 0 and
        // start id 1 act like the first start the system would make.
        Intent intent = shadowOf(app()).getNextStartedService();
        ServiceController<ScreenService> controller = Robolectric.buildService(ScreenService.class, intent);
        return controller.create().startCommand(0, 1).get();
    }

    public static void sendToService(ScreenService service, Intent intent) {
        // Each delivery uses flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
    }

    public static Notification notification(int id) {
        // Null when no notification was posted under this id.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    public static Notification foregroundNotification(Service service) {
        // The notification given to this service's latest startForeground call.
        return shadowOf(service).getLastForegroundNotification();
    }

    public static List<View> windows(Context context) {
        // Copies the window manager's view list, so callers can iterate over it while the app adds
        // or removes windows.
        return new ArrayList<>(((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                context.getSystemService(Context.WINDOW_SERVICE))).getViews());
    }

    public static String describe(Notification n) {
        StringBuilder text = new StringBuilder();
        // Builds "title | text | actions: A B"; StringBuilder writes a missing title or text as
        // null.
        text.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append(" | actions:");
        // actions is null for a notification without buttons, and the text then ends at
        // "actions:".
        if (n.actions != null) {
            for (Notification.Action action : n.actions) {
                text.append(' ').append(action.title);
            }
        }
        return text.toString();
    }

    public static String describe(View window) {
        // Only views added as windows carry WindowManager.LayoutParams; for any other view this
        // cast fails.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        return window.getClass().getSimpleName() + " " + params.width + "x" + params.height + " at " + params.x + "," + params.y;
    }

    public static String name(Intent intent) {
        // A null intent gives "nothing", an explicit one its component's short class name, and an
        // implicit one its action.
        return intent == null ? "nothing" : intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
    }

    public static void print(String line) {
        System.out.println("[phone] " + line);
    }

}
