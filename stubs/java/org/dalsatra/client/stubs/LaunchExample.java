// The start, not a test (its name matches none of surefire's test patterns): run by stubs/start.sh as
// -Dtest=LaunchExample against the stand-in server. It starts BootstrapActivity as the launcher does and
// plays Android's part only (Robolectric stands in for Android): it runs the main looper in real time,
// registers the device's free space, and starts each activity and service that the app starts. It
// prints what the bootstrap screen holds and the notifications shown (both read once a frame), the
// activities and services started, app log lines and (through the engine stand-in) the calls reaching
// the engine, and writes target/launch/*.png. It asserts nothing.
package org.dalsatra.client.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dalsatra.client.BootstrapActivity;
import org.dalsatra.client.ClientNativeActivity;
import org.dalsatra.client.DownloadService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class LaunchExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private final long begun = System.nanoTime();
    private final Map<Integer, String> notifications = new HashMap<>();
    private String screen = "";
    private int logs;

    @Test
    public void launch() throws Exception {
        // Frames follow the real clock instead of running back to back.
        ShadowChoreographer.setPaused(true);
        int blocks = (int) ((4L << 30) / ShadowStatFs.BLOCK_SIZE);
        // Gives the data directory fixed statistics: 8 GiB in all, with 4 GiB free and 4 GiB
        // available (4 GiB divided by ShadowStatFs.BLOCK_SIZE gives the block count). On a device,
        // StatFs reports the storage actually present.
        ShadowStatFs.registerStats(app.getDataDir(), blocks * 2, blocks, blocks);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        print("launcher starts " + launcher.getComponent().getShortClassName());
        ActivityController<BootstrapActivity> bootstrap =
                Robolectric.buildActivity(BootstrapActivity.class, launcher).setup();
        ActivityController<ClientNativeActivity> game = null;
        ServiceController<DownloadService> service = null;
        Dialog cover = null;
        boolean pictured = false;
        int startId = 0;
        long deadline = System.currentTimeMillis() + 300_000, last = System.nanoTime();
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            long now = System.nanoTime();
            // The main looper's clock moves forward only here, by the real time since the last
            // pass. Posted delays and frames therefore come due in steps of at least the 10 ms
            // sleep, where a device's looper runs continuously.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (game == null) pictured |= watchScreen(bootstrap.get(), pictured);
            watchNotifications();
            watchLog();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
                print("service started: " + started.getComponent().getShortClassName());
                if (service == null) {
                    service = Robolectric.buildService(DownloadService.class, started).create();
                    Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
                    if (foreground != null) print("foreground notification: " + describe(foreground));
                }
                service.startCommand(0, ++startId);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                print("service stopped itself");
                service.destroy();
                service = null;
            }
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
                print("activity started: " + started.getComponent().getShortClassName());
                // Any other started activity is only printed and never created. Android would
                // bring up every activity the app starts; here only ClientNativeActivity takes the
                // bootstrap's place.
                if (!started.getComponent().getClassName().equals(ClientNativeActivity.class.getName())) continue;
                // The game's activity covers the bootstrap: pause it, bring the game up, stop it.
                bootstrap.pause();
                game = Robolectric.buildActivity(ClientNativeActivity.class, started).create();
                cover = ShadowDialog.getLatestDialog();
                print("startup cover " + (cover.isShowing() ? "shown" : "not shown"));
                picture(cover.getWindow().getDecorView(), "startup-cover.png");
                game.start().postCreate((Bundle) null).resume().visible();
                bootstrap.stop();
                if (bootstrap.get().isFinishing()) {
                    bootstrap.destroy();
                    print("bootstrap finished");
                }
            }
            if (cover != null && !cover.isShowing()) {
                print("startup cover gone; the game runs");
                return;
            }
        }
        print("gave up after 300 s");
    }

    /** Prints the state and progress the bootstrap screen holds whenever they change. */
    private boolean watchScreen(BootstrapActivity activity, boolean pictured) throws Exception {
        String state = (String) field(activity, "state");
        long completed = (Long) field(activity, "completed"), total = (Long) field(activity, "total");
        String now = state + (total > 0 ? String.format(Locale.ROOT, " %d/%d bytes (%d%%)", completed, total,
                completed * 100 / total) : "") + ((Boolean) field(activity, "paused") ? " paused" : "");
        if (!now.equals(screen)) print("screen: " + (screen = now));
        if (pictured || !"BOOTSTRAP_DOWNLOADING".equals(state) || completed * 3 < total) return false;
        picture(activity.getWindow().getDecorView(), "bootstrap.png");
        return true;
    }

    private void watchNotifications() {
        Map<Integer, String> posted = new HashMap<>();
        for (StatusBarNotification item : app.getSystemService(NotificationManager.class).getActiveNotifications())
            posted.put(item.getId(), describe(item.getNotification()));
        for (Map.Entry<Integer, String> entry : posted.entrySet())
            if (!entry.getValue().equals(notifications.get(entry.getKey())))
                print("notification " + entry.getKey() + ": " + entry.getValue());
        for (Integer id : notifications.keySet())
            if (!posted.containsKey(id)) print("notification " + id + " removed");
        notifications.clear();
        notifications.putAll(posted);
    }

    private static String describe(Notification notification) {
        Bundle extras = notification.extras;
        return extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(Notification.EXTRA_TEXT)
                + (extras.containsKey(Notification.EXTRA_SUB_TEXT)
                        ? " | " + extras.getCharSequence(Notification.EXTRA_SUB_TEXT) : "")
                + (extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? " | progress indeterminate"
                        : extras.containsKey(Notification.EXTRA_PROGRESS_MAX) ? " | progress "
                                + extras.getInt(Notification.EXTRA_PROGRESS) : "");
    }

    private void watchLog() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++)
            if (items.get(logs).type >= Log.INFO && items.get(logs).tag.startsWith("Client"))
                print("log " + items.get(logs).tag + ": " + items.get(logs).msg
                        + (items.get(logs).throwable != null ? " (" + items.get(logs).throwable + ")" : ""));
    }

    private void picture(View view, String name) throws Exception {
        if (view.getWidth() == 0) {
            // Not laid out yet (its first traversal waits for the next frame): lay it out at screen size.
            int width = app.getResources().getDisplayMetrics().widthPixels;
            int height = app.getResources().getDisplayMetrics().heightPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/launch", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("picture " + file);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private void print(String line) {
        System.out.printf(Locale.ROOT, "[%7.3f s] %s%n", (System.nanoTime() - begun) / 1e9, line);
    }
}
