/*
 * Drives the bootstrap screen through an app self-update and through the content download service,
 * with a StubServer as the network and Robolectric shadows as Android. Before each test, shared
 * download state is reset, a server is started, and free space is registered at the runtime root.
 * The app tests publish a seeded random APK beside a release and press the screen's button. The
 * APK is then downloaded into cache/app-update, checked, and handed to PackageInstaller, with
 * status intents fed back through deliver(). The service tests publish larger content and start
 * the service the screen asks for, then check its notifications with the screen stopped or
 * visible.
 */
package org.dalsatra.client;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.dalsatra.client.stubs.ReleasePublisher;
import org.dalsatra.client.stubs.StubServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 3 and 4: the download service and the app self-update, driven through the bootstrap screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class SelfUpdateAndServiceTest {
    /**
     * Matched against the screen's text as shown() returns it.
     */
    private static final String REQUIRED = "A new version of the app is required.";
    private static final String FAILED = "The app update failed.";

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));
    private StubServer server;
    private ActivityController<BootstrapActivity> screen;
    private ServiceController<DownloadService> service;
    private File updates;

    @Before
    public void startServer() throws Exception {
        // Download state is shared with ContentDownloadTest and is reset here and in leaveClean,
        // so no test sees another's run.
        ContentDownloadTest.resetDownloads();
        server = StubServer.start(temp.newFolder("server"));
        // The app's APK download folder, inside the cache directory.
        updates = new File(app.getCacheDir(), "app-update");
        room(DistributionRuntime.root(app));
    }

    @After
    public void leaveClean() throws Exception {
        if (screen != null) {
            // Pauses only when the screen is still resumed, so the lifecycle is driven in order
            // before stop and destroy.
            if (BootstrapActivity.visible()) screen.pause();
            screen.stop().destroy();
        }
        if (service != null) service.destroy();
        server.close();
        ContentDownloadTest.resetDownloads();
    }

    /** Android's part: 4 GiB free where the app asks StatFs. */
    private static void room(File folder) {
        // 2^20 free blocks, which the comment above counts as 4 GiB.
        ShadowStatFs.registerStats(folder, 1 << 20, 1 << 20, 1 << 20);
    }

    @Test
    public void updatesTheAppFromTheUpdateButton() throws Exception {
        byte[] apk = publishApp();
        // The partial file is named by the APK's SHA, and its first 100,000 of 300,000 bytes stand
        // in for an earlier interrupted download.
        File partial = new File(updates, DistributionManifest.sha(apkFile()) + ".part");
        updates.mkdirs();
        Files.write(partial.toPath(), Arrays.copyOf(apk, 100_000));
        room(updates);
        // Without install permission, the first press must send the user to the settings page
        // instead of downloading.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        server.throttle(100_000);
        open();
        await(REQUIRED + "\n");
        assertTrue(shown().contains("\nUpdate\n"));

        press();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:org.dalsatra.client", settings.getDataString());
        await("Allow this app to install updates, then come back.");
        screen.pause().stop();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Restarting with permission granted lets the screen carry on with the download when it
        // returns.
        screen.restart().resume();

        // Progress resumes from the partial third of the file.
        await(() -> shown().matches("(?s).*Downloading the app update\n(3[4-9]|[4-9]\\d)%.*"));
        await(REQUIRED + "\n");
        assertTrue(shown().contains("\nUpdate\n"));
        // The Range header "bytes=100000-" proves the download resumed from the partial file.
        assertTrue(server.requests().contains("GET files.example /apps/client-73028.apk bytes=100000-"));
        // Once complete, the .part file has become a .apk with exactly the published bytes.
        assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(updates, partial.getName()
                .replace(".part", ".apk")).toPath())));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        assertEquals("org.dalsatra.client", installer.getAllSessions().get(0).getAppPackageName());

        // The installer answers through the status intent the commit handed it.
        Intent status = shadowOf(app).getNextStartedActivity();
        assertEquals(AppInstaller.ACTION_STATUS, status.getAction());
        // A confirmation intent carrying FLAG_GRANT_READ_URI_PERMISSION, to check that the flag is
        // removed before the activity is started.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL")
                .setClassName("com.android.packageinstaller", "com.android.packageinstaller.Confirm")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        deliver(status, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getComponent(), started.getComponent());
        assertEquals(0, started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Success does not change the screen; it still shows the required-update text.
        deliver(status, PackageInstaller.STATUS_SUCCESS, null);
        assertTrue(shown().contains(REQUIRED + "\n"));
        // A confirmation that points at the app's own screen is not started and is shown as a
        // failure.
        deliver(status, PackageInstaller.STATUS_PENDING_USER_ACTION,
                new Intent().setClassName(app, BootstrapActivity.class.getName()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shown().contains(FAILED + "\n"));

        // Update again: the verified APK is installed without another download.
        int requests = server.requests().size();
        press();
        await(REQUIRED + "\n");
        assertEquals(requests, server.requests().size());
        // The second press reuses the verified APK: the request count is unchanged and a second
        // install session appears.
        assertEquals(2, installer.getAllSessions().size());
        deliver(shadowOf(app).getNextStartedActivity(), PackageInstaller.STATUS_FAILURE, null);
        assertTrue(shown().contains(FAILED + "\n"));
    }

    @Test
    public void refusesAnAppThatDoesNotFitOrDoesNotMatch() throws Exception {
        byte[] apk = publishApp();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        open();
        await(REQUIRED + "\n");
        press();
        // 300,000 bytes plus the 64 MiB margin, with nothing free.
        await("Not enough free space: 67.41 MB more needed.");

        room(updates);
        // One flipped bit makes the served APK differ from what was published, so the check fails.
        // No session is opened and the update folder is left empty.
        apk[0] ^= 1;
        Files.write(new File(server.root(), "files.example/apps/client-73028.apk").toPath(), apk);
        press();
        await(FAILED + "\n");
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertEquals(0, updates.list().length);
    }

    @Test
    public void serviceShowsProgressAndTheResultWhileTheScreenIsAway() throws Exception {
        DownloadService running = startService();
        screen.pause().stop();
        // Waits for the progress notification to carry a percentage sub-text, which shows the
        // download has reported progress at least once.
        await(() -> progress() != null && progress().extras.getCharSequence(Notification.EXTRA_SUB_TEXT) != null);
        assertEquals("Downloading game content", progress().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(progress().extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString()
                .matches("\\d+%"));
        // The progress notification is the foreground one (id 1); the result is posted as id 2.
        assertEquals(1, shadowOf(running).getLastForegroundNotificationId());

        await(() -> shadowOf(running).isStoppedBySelf());
        Notification result = notifications.getNotification(2);
        assertEquals("Game content is ready", result.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(BootstrapActivity.class.getName(),
                shadowOf(result.contentIntent).getSavedIntent().getComponent().getClassName());
        // After the service stops itself, the progress notification is gone and only the result
        // remains.
        assertNull(progress());
    }

    @Test
    public void serviceLeavesNoResultWhileTheScreenIsVisible() throws Exception {
        DownloadService running = startService();
        // The screen clears results when it launches the game, so the main looper is left alone here.
        long end = System.currentTimeMillis() + 30_000;
        while (!shadowOf(running).isStoppedBySelf() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(shadowOf(running).isStoppedBySelf());
        // Nothing is posted while the screen stays visible.
        assertEquals(0, notifications.size());
    }

    /** Opens the screen on a release with content left to fetch and starts the service it asks for. */
    private DownloadService startService() throws Exception {
        // 1,000,000-byte content, throttled below, keeps the download running long enough to
        // observe.
        new ReleasePublisher(server.root()).publish(
                ReleasePublisher.sampleContent(temp.newFolder(), 1_000_000, 3), "r1", 1065);
        server.throttle(100_000);
        open();
        // The screen starts the service itself; the shadow records that intent, and the service is
        // built from it.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), asked.getComponent().getClassName());
        // Creates the service and calls onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(DownloadService.class, asked).create().startCommand(0, 1);
        return service.get();
    }

    private Notification progress() {
        return notifications.getNotification(1);
    }

    private File apkFile() {
        return new File(temp.getRoot(), "client-73028.apk");
    }

    private byte[] publishApp() throws Exception {
        byte[] apk = new byte[300_000];
        // Seed 5 makes the APK bytes the same on every run.
        new Random(5).nextBytes(apk);
        Files.write(apkFile().toPath(), apk);
        // Version 73028 matches the client-73028.apk path the server is expected to receive.
        new ReleasePublisher(server.root()).app(apkFile(), 73028, "73028")
                .publish(ReleasePublisher.sampleContent(temp.newFolder(), 20_000, 1), "r1", 1065);
        return apk;
    }

    private void open() {
        screen = Robolectric.buildActivity(BootstrapActivity.class).setup();
    }

    /** Android's part: the installer fills in the status and delivers the intent to the running screen. */
    private void deliver(Intent status, int code, Intent confirmation) {
        // Copies the status intent the commit produced and adds the extras the installer would
        // fill in. The idle then lets the screen handle the new intent.
        screen.newIntent(new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, code)
                .putExtra(Intent.EXTRA_INTENT, confirmation));
        shadowOf(getMainLooper()).idle();
    }

    private String shown() {
        return ContentDownloadTest.shown(screen.get());
    }

    private void press() {
        ContentDownloadTest.tap(screen.get());
        // Idling runs the work the tap posted to the main looper before the test reads the screen.
        shadowOf(getMainLooper()).idle();
    }

    private void await(String text) throws Exception {
        await(() -> shown().contains(text));
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Waits up to 30 s and prints the screen text when it gives up.
        assertTrue("waited in vain; screen: " + shown(), ContentDownloadTest.until(condition, 30_000));
    }
}
