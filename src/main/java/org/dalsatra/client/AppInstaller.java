/*
 * Downloads the app package announced by a DistributionManifest.AppPackage into the cache
 * directory on a background thread, checks its size and SHA-256, and hands it to the system
 * PackageInstaller as an update of this same package. run() reuses an already verified file when
 * one exists; otherwise it resumes or restarts a ".part" download, verifies it, renames it and
 * calls install(). install() writes the APK into an installer session and commits it with a
 * PendingIntent that opens BootstrapActivity with ACTION_STATUS, and handleStatus interprets such
 * a status intent. Progress, hand-off and failures reach the Listener from the worker thread, and
 * stop() sets a volatile flag that is checked between steps and between buffer reads.
 */
package org.dalsatra.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class AppInstaller implements Runnable {
    /**
     * Action set on the commit PendingIntent so a launch of BootstrapActivity can be told apart as
     * an install result.
     */
    static final String ACTION_STATUS = "org.dalsatra.client.APP_INSTALL_STATUS";

    private static final String TAG = "Client.Update";
    /**
     * Free space kept beyond the bytes still to download: 64 MiB.
     */
    private static final long SPACE_MARGIN = 64 * 1024 * 1024;


    private final Activity activity;
    private final DistributionManifest.AppPackage app;
    private final Listener listener;
    /**
     * Volatile because stop() is called on another thread than the worker that reads it.
     */
    private volatile boolean stopped;

    AppInstaller(Activity activity, DistributionManifest.AppPackage app, Listener listener) {
        this.activity = activity;
        this.app = app;
        this.listener = listener;
    }

    /**
     * Reports whether the system lets this app request package installs; requestPermission opens
     * the settings screen for granting that to this package.
     */
    static boolean permitted(Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    static void requestPermission(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * Each call starts a new worker thread running run().
     */
    void start() {
        new Thread(this, "app-update").start();
    }

    /**
     * Does not interrupt a blocking read, so the download ends only after the current read returns
     * or times out.
     */
    void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        try {
            final var directory = new File(activity.getCacheDir(), "app-update");
            directory.mkdirs();
            // Named by the expected hash, so a verified file from an earlier run is reused instead
            // of downloaded again.
            final var destination = new File(directory, app.sha256 + ".apk");
            final var existing = directory.listFiles();
            if (existing != null) {
                for (final var stale : existing) {
                    // Removes files of other versions, but keeps this version's ".apk" and ".part"
                    // so a download can resume.
                    if (!stale.getName().startsWith(app.sha256))
                        stale.delete();
                }
            }

            // A missing file reports length 0, so it fails this check and is fetched again.
            if (destination.length() != app.size || !DistributionManifest.sha(destination).equals(app.sha256)) {
                destination.delete();
                final var partial = new File(directory, app.sha256 + ".part");
                download(partial);
                // A stopped download keeps its partial file for a later resume.
                if (stopped)
                    return;
                // A mismatching partial file is deleted, so the next attempt starts from zero.
                if (partial.length() != app.size || !DistributionManifest.sha(partial).equals(app.sha256)) {
                    partial.delete();
                    Log.e(TAG, "Announced app failed verification");
                    listener.updateFailed("BOOTSTRAP_UPDATE_FAILED", 0);
                    return;
                }
                // The final name is only reached here, after verification has passed.
                if (!partial.renameTo(destination))
                    throw new IOException("Cannot finish the app download");
            }
            if (!stopped)
                install(destination);
        } catch (SpaceException e) {
            listener.updateFailed("BOOTSTRAP_SPACE_NEEDED", e.needed);
        } catch (IOException e) {
            // Only the exception class is logged.
            Log.w(TAG, "App download interrupted: " + e.getClass().getSimpleName());
            if (!stopped)
                listener.updateFailed("BOOTSTRAP_NETWORK", 0);
        } catch (Exception e) {
            Log.e(TAG, "App update failed", e);
            if (!stopped)
                listener.updateFailed("BOOTSTRAP_UPDATE_FAILED", 0);
        }
    }

    private void download(File file) throws Exception {
        // A shorter partial file is resumed with a range request; anything else starts over.
        final long resumeFrom = file.length() < app.size ? file.length() : 0;
        if (resumeFrom == 0)
            file.delete();
        // Free bytes on the volume that holds the cache directory.
        final long available = new StatFs(file.getParentFile().getAbsolutePath()).getAvailableBytes();
        // For example, with 40 MB of a 100 MB APK saved, 60 MB remaining plus the 64 MB margin must
        // be free.
        if (available < app.size - resumeFrom + SPACE_MARGIN)
            throw new SpaceException(app.size - resumeFrom + SPACE_MARGIN - available);

        final var connection = (HttpsURLConnection) new URL(app.url).openConnection();
        var transferred = 0L;
        var startedAt = 0L;
        var lastReport = 0L;
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "ClientBootstrap/2 Android");
            if (resumeFrom > 0)
                connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");

            final var code = connection.getResponseCode();
            // 200 means a full body written from byte 0; 206 is accepted only when a range was
            // asked for, and the body is appended. For example, resuming at 40 MB and getting 200
            // truncates the file and restarts; a redirect, error or unasked 206 throws.
            final var offset = code == 200 ? 0 : code == 206 && resumeFrom != 0 ? resumeFrom : -1;
            if (offset < 0)
                throw new IOException("HTTP " + code);
            startedAt = SystemClock.elapsedRealtime();
            try (var input = connection.getInputStream();
                 var output = new FileOutputStream(file, offset != 0)) {
                final var buffer = new byte[256 * 1024];
                long position = offset;
                // The stop flag is checked before every read.
                for (int read; !stopped && (read = input.read(buffer)) != -1; ) {
                    position += read;
                    // Position counts bytes of the whole file, so a resumed body that would pass
                    // the announced size is rejected before it is written.
                    if (position > app.size)
                        throw new IOException("App larger than announced");
                    output.write(buffer, 0, read);
                    transferred += read;
                    final long now = SystemClock.elapsedRealtime();
                    // Reports at most every 100 ms, plus once at completion; lastReport starting
                    // at 0 makes the first chunk report too.
                    if (now - lastReport >= 100 || position == app.size) {
                        lastReport = now;
                        // Speed covers only this connection's bytes: 30 MB in 10 s gives 3 MB/s;
                        // the 1 ms floor avoids dividing by zero.
                        final double seconds = Math.max(0.001, (now - startedAt) / 1000.0);
                        listener.updateProgress(position, app.size, transferred / seconds);
                    }
                }
                // Forces the data to disk before the file's length and hash are checked.
                output.getFD().sync();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void install(File apk) throws Exception {
        final var installer = activity.getPackageManager().getPackageInstaller();
        final var parameters = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Limits the session to installing this app's own package.
        parameters.setAppPackageName(activity.getPackageName());
        parameters.setSize(apk.length());
        final var sessionId = installer.createSession(parameters);
        try (var session = installer.openSession(sessionId)) {
            try (var output = session.openWrite("base.apk", 0, apk.length());
                 var input = new FileInputStream(apk)) {
                final var buffer = new byte[256 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                }
                // Data must be flushed to the session before commit.
                session.fsync(output);
            }
            final var intent = new Intent(activity, BootstrapActivity.class)
                    .setAction(ACTION_STATUS);
            var flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            // The session id as request code gives each session its own PendingIntent;
            // FLAG_MUTABLE on API 31+ lets the installer add the status extras.
            final var result = PendingIntent.getActivity(activity, sessionId, intent, flags);
            session.commit(result.getIntentSender());
        } catch (Exception failure) {
            // A session that was not committed is abandoned so its staged data does not pile up.
            installer.abandonSession(sessionId);
            throw failure;
        }
        Log.w(TAG, "App " + app.versionName + " handed to the installer");
        // Commit returns at once; the outcome arrives later as the status intent.
        listener.updateInstalling();
    }

    /**
     * Returns an error code to show, or {@code null} when the user has been (or is
     * about to be) handed off to the system dialogs.
     */
    static String handleStatus(Activity activity, Intent result) {
        // A missing status is treated as failure.
        final var status = result.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @SuppressWarnings("deprecation")
            final var confirmation = Build.VERSION.SDK_INT >= 33
                    ? result.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : (Intent) result.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation == null)
                return "BOOTSTRAP_UPDATE_FAILED";
            var target = confirmation.getComponent();
            if (target == null)
                target = confirmation.resolveActivity(activity.getPackageManager());
            // Rejects a confirmation that resolves nowhere or points back at this app.
            if (target == null || target.getPackageName().equals(activity.getPackageName()))
                return "BOOTSTRAP_UPDATE_FAILED";
            // URI grant flags are stripped so launching the confirmation passes no URI access on.
            confirmation.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            activity.startActivity(confirmation);
            return null;
        }
        if (status == PackageInstaller.STATUS_SUCCESS)
            return null;

        Log.w(TAG, "App install ended with status " + status);
        return "BOOTSTRAP_UPDATE_FAILED";
    }

    /**
     * Called on the worker thread, not the UI thread.
     */
    interface Listener {
        void updateProgress(long done, long total, double bytesPerSecond);
        void updateInstalling();
        void updateFailed(String error, long needed);
    }

    private static final class SpaceException extends Exception {
        final long needed;

        SpaceException(long needed) {
            // Clamped to at least 1, so a space failure never reports zero bytes needed.
            this.needed = Math.max(1, needed);
        }
    }
}
