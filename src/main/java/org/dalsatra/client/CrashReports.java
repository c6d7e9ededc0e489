/*
 * Gathers diagnostics about earlier process deaths and the app's own aborts and loading stalls
 * into JSON files in a no-backup directory, then uploads them one by one by HTTP POST. On API 30
 * and up, collect reads the system exit history once per process and writes each reportable exit
 * newer than a stored timestamp, attaching a trace where one is available. An uncaught-exception
 * handler saves Java stack traces to a side file that collect later matches to crashes, and native
 * tombstones are filtered as protobuf first. prune caps the queue, and static synchronized methods
 * serialize all directory and shared-state access.
 */
package org.dalsatra.client;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/** Collects native and application-killing failures, then posts them to the crash endpoint. */
final class CrashReports {
    static final String ENDPOINT = "https://crash.example/v1/report";
    private static final String TAG = "Client2.CrashReports";
    private static final String PREFERENCES = "crash_reports";
    private static final String LAST_EXIT = "last_exit_timestamp";
    private static final String AUTO_SEND = "auto_send";
    /**
     * Sent as the X-Crash-Key header on every upload.
     */
    private static final String REPORT_KEY = "CRASH_KEY_PLACEHOLDER";
    /**
     * Cap on queued report files, enforced by prune after each write; the files with the smallest
     * names are removed first.
     */
    private static final int MAXIMUM_PENDING = 5;
    /**
     * 512 KiB limit for Java and ANR traces, for the traces of own reports, and for a tombstone
     * after stripping.
     */
    private static final int MAXIMUM_TRACE = 512 * 1024;
    /**
     * 8 MiB read limit for a raw tombstone; one that reaches this size is dropped, because
     * stripping needs the complete message.
     */
    private static final int MAXIMUM_TOMBSTONE = 8 * 1024 * 1024;
    /**
     * 2 MiB read limit applied to a report file when it is uploaded.
     */
    private static final int MAXIMUM_REPORT = 2 * 1024 * 1024;
    /**
     * Set by the first collect call in this process, so exit history is scanned at most once per
     * process.
     */
    private static boolean collected;
    /**
     * Ensures the uncaught-exception handler is installed only once per process.
     */
    private static boolean recording;
    /**
     * File name of the stall report currently being updated, or null when no stall is in progress.
     */
    private static String stallName;

    private CrashReports() {
    }

    /**
     * Every report is one JSON file in this directory.
     */
    private static File directory(Context context) {
        return new File(context.getNoBackupFilesDir(), "crash-reports");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Runs collect first so the count includes exits from earlier processes; a missing or
     * unreadable directory counts as zero.
     */
    static synchronized int pendingCount(Context context) {
        collect(context);
        File[] reports = directory(context).listFiles();
        return reports == null ? 0 : reports.length;
    }

    static boolean autoSend(Context context) {
        // Automatic sending is off until setAutoSend enables it.
        return preferences(context).getBoolean(AUTO_SEND, false);
    }

    static void setAutoSend(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(AUTO_SEND, enabled).apply();
    }

    static synchronized void discard(Context context) {
        // Deletes every queued report; a failed delete is only logged and is not retried.
        File[] reports = directory(context).listFiles();
        if (reports == null) return;
        for (File report : reports) {
            if (!report.delete()) {
                Log.w(TAG, "Could not delete a refused report");
            }
        }
    }

    static void sendInBackground(Context context) {
        // The application context is passed to the thread, so the thread holds no reference to an
        // activity.
        Context application = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(application);
            }
        }, "crash-reports").start();
    }

    /** Starts crash diagnostics once per process; it never waits for reports from a previous process. */
    static void onStart(Context context) {
        Context application = context.getApplicationContext();
        // The handler is installed on the calling thread before the background work starts, so a
        // Java crash from here on leaves a trace file.
        recordJavaCrashes(application);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // pendingCount is called for its collect side effect, which scans exit history on
                // this thread rather than the caller's.
                pendingCount(application);
                if (autoSend(application)) {
                    send(application);
                }
            }
        }, "crash-reports").start();
    }

    private static synchronized void collect(Context context) {
        if (collected) return;
        // Set before the version check and before any failure, so a scan that throws is not
        // retried within this process.
        collected = true;
        if (Build.VERSION.SDK_INT < 30) return;
        try {
            // A null package and pid 0 request this app's own exits, at most the 16 most recent.
            List<ApplicationExitInfo> reasons =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                    .getHistoricalProcessExitReasons(null, 0, 16);
            SharedPreferences preferences = preferences(context);
            // -1 marks a first run with no stored timestamp.
            long previous = preferences.getLong(LAST_EXIT, -1L);
            // newest starts at the stored value, or 0, and rises to the latest exit; e.g. previous
            // 1000 with exits at 900 and 1500 gives 1500, and only the exit at 1500 is written.
            long newest = Math.max(previous, 0L);
            for (ApplicationExitInfo reason : reasons) newest = Math.max(newest, reason.getTimestamp());
            // On the first run only the newest timestamp is recorded.
            if (previous >= 0L) {
                File directory = directory(context);
                for (ApplicationExitInfo reason : reasons) {
                    if (reason.getTimestamp() <= previous || !reportable(reason)) continue;
                    // The directory is created only when there is something to write; if it cannot
                    // be made, the remaining exits are skipped.
                    if (!directory.isDirectory() && !directory.mkdirs()) break;
                    write(context, directory, reason);
                }
                prune(directory);
            }
            // Stored only after the writes, so a scan that throws midway keeps the old timestamp
            // and a later process retries those exits.
            if (newest != previous) preferences.edit().putLong(LAST_EXIT, newest).apply();
            // A stale trace would otherwise pollute a later crash report.
            File javaTrace = javaTrace(context);
            if (javaTrace.exists() && !javaTrace.delete()) {
                Log.w(TAG, "Could not delete a Java stack trace");
            }
        } catch (Exception exception) {
            Log.w(TAG, "Exit reasons unavailable", exception);
        }
    }

    /**
     * Chooses which exits become reports: crashes, native crashes, ANRs, low-memory kills,
     * initialization failures, excessive resource use and signals other than SIGKILL; every other
     * reason returns false.
     */
    private static boolean reportable(ApplicationExitInfo exit) {
        switch (exit.getReason()) {
            case ApplicationExitInfo.REASON_SIGNALED:
                // A SIGKILL termination is not reported.
                return exit.getStatus() != android.system.OsConstants.SIGKILL;
            case ApplicationExitInfo.REASON_LOW_MEMORY:
            case ApplicationExitInfo.REASON_CRASH:
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
            case ApplicationExitInfo.REASON_ANR:
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Produces the reasonName stored in each report; codes outside reportable's set map to other.
     */
    private static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_SIGNALED: return "signaled";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low_memory";
            case ApplicationExitInfo.REASON_CRASH: return "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "crash_native";
            case ApplicationExitInfo.REASON_ANR: return "anr";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "initialization_failure";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "excessive_resource_usage";
            default: return "other";
        }
    }

    /** Persists an explicit abort reason and its trace before the process is discarded. */
    static synchronized void recordAbort(Context context, String reason, byte[] stackTrace) {
        try {
            File directory = directory(context);
            if (!directory.isDirectory() && !directory.mkdirs()) return;
            long now = System.currentTimeMillis();
            // Named by current time and pid like system exits, so prune orders it with them;
            // script_abort traces are labelled python, all others text, and the report is always
            // marked foreground.
            writeOwn(context, new File(directory, now + "-" + android.os.Process.myPid() + ".json"), now,
                reason, "script_abort".equals(reason) ? "python" : "text", stackTrace, true);
            prune(directory);
        } catch (Exception exception) {
            Log.w(TAG, "Could not record an abort", exception);
        }
    }

    /** Persists a live stuck-phase diagnostic or its final foreground outcome. */
    static synchronized void recordStall(
        Context context, byte[] diagnostic, boolean foreground, boolean finished) {
        try {
            File directory = directory(context);
            if (!directory.isDirectory() && !directory.mkdirs()) return;
            long now = System.currentTimeMillis();
            // Every update of one stall reuses the file name minted for the first report.
            if (stallName == null) {
                stallName = now + "-" + android.os.Process.myPid() + "-stall.json";
            }
            // foreground selects the importance stored; each call rewrites the whole file with the
            // latest diagnostic.
            writeOwn(context, new File(directory, stallName), now, "loading_stall", "text",
                    diagnostic, foreground);
            // After a finished update, the next stall mints a new file instead of overwriting this
            // one.
            if (finished) stallName = null;
            prune(directory);
        } catch (Exception exception) {
            Log.w(TAG, "Could not record a loading stall", exception);
        }
    }

    /** Deletes the current stall report, if there is one. */
    static synchronized void clearStall(Context context) {
        if (stallName == null) return;
        File report = new File(directory(context), stallName);
        // Cleared before the delete, so the stall ends even when the file cannot be removed.
        stallName = null;
        if (report.exists() && !report.delete()) {
            Log.w(TAG, "Could not delete a loading stall report");
        }
    }

    private static void writeOwn(
        Context context, File file, long timestamp, String reason, String traceKind,
        byte[] trace, boolean foreground) throws Exception {
        // Uses the same schema as write, with 0 for the reason code, status and rssKb that only
        // the system can supply, and the reason string as both reasonName and description.
        JSONObject report = new JSONObject();
        report.put("schema", 1);
        report.put("app", application(context));
        report.put("device", device());

        JSONObject record = new JSONObject();
        record.put("timestamp", timestamp);
        record.put("reason", 0);
        record.put("reasonName", reason);
        record.put("status", 0);
        record.put("importance",
            foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND :
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        // Debug.getPss gives this process's current PSS in kilobytes.
        record.put("pssKb", Debug.getPss());
        record.put("rssKb", 0);
        record.put("process", context.getPackageName());
        record.put("description", reason);
        ActivityManager manager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Memory fields are added only when the activity service is available.
        if (manager != null) {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memory);
            record.put("availableKb", memory.availMem / 1024L);
            record.put("totalKb", memory.totalMem / 1024L);
            record.put("lowMemory", memory.lowMemory);
        }
        report.put("exit", record);
        if (trace != null && trace.length > 0) {
            report.put("traceKind", traceKind);
            // Only the first 512 KiB of the trace is Base64-encoded.
            report.put("trace", Base64.encodeToString(trace, 0,
                Math.min(trace.length, MAXIMUM_TRACE), Base64.NO_WRAP));
        }
        DistributionRuntime.atomic(file, report.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject application(Context context) throws Exception {
        JSONObject app = new JSONObject();
        // A failure here propagates and aborts the whole report.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        app.put("package", context.getPackageName());
        app.put("versionName", packageInfo.versionName);
        // From API 28 the long version code, which includes the major version, is used; older
        // releases fall back to the int versionCode.
        app.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
            packageInfo.getLongVersionCode() : packageInfo.versionCode);
        // Content release details are optional; any failure reading the current manifest leaves
        // them out rather than losing the report.
        try {
            DistributionManifest manifest = DistributionRuntime.current(context);
            if (manifest != null) {
                app.put("contentRelease", manifest.release);
                app.put("contentSequence", manifest.sequence);
            }
        } catch (Exception ignored) {
        }
        return app;
    }

    private static JSONObject device() throws Exception {
        JSONObject value = new JSONObject();
        value.put("manufacturer", Build.MANUFACTURER);
        value.put("model", Build.MODEL);
        value.put("sdk", Build.VERSION.SDK_INT);
        value.put("release", Build.VERSION.RELEASE);
        // The first entry of SUPPORTED_ABIS is the preferred ABI; an empty string is stored if the
        // list is empty.
        value.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        return value;
    }

    private static void write(Context context, File directory, ApplicationExitInfo reason)
        throws Exception {
        // Turns one system exit record into a file named timestamp-pid.json, so writing the same
        // exit again overwrites rather than duplicates it.
        JSONObject report = new JSONObject();
        report.put("schema", 1);
        report.put("app", application(context));
        report.put("device", device());
        JSONObject record = new JSONObject();
        record.put("timestamp", reason.getTimestamp());
        record.put("reason", reason.getReason());
        record.put("reasonName", reasonName(reason.getReason()));
        record.put("status", reason.getStatus());
        record.put("importance", reason.getImportance());
        record.put("pssKb", reason.getPss());
        record.put("rssKb", reason.getRss());
        record.put("process", reason.getProcessName() != null ? reason.getProcessName() : "");
        record.put("description", reason.getDescription() != null ? reason.getDescription() : "");
        report.put("exit", record);
        String traceKind = traceKind(reason.getReason());
        byte[] trace = null;
        if ("java".equals(traceKind)) {
            File java = javaTrace(context);
            // The side file is used only if modified within 60 seconds of the exit; e.g. one
            // written 5 s before exit time T matches, one written 2 minutes earlier does not.
            if (java.isFile() && Math.abs(java.lastModified() - reason.getTimestamp()) < 60000L) {
                trace = DistributionRuntime.read(java, MAXIMUM_TRACE);
            }
        } else if (traceKind != null) {
            // ANR traces are read up to 512 KiB; native tombstones go through the stripping path.
            trace = trace(reason, "tombstone".equals(traceKind));
        }
        if (trace != null && trace.length > 0) {
            report.put("traceKind", traceKind);
            report.put("trace", Base64.encodeToString(trace, Base64.NO_WRAP));
        }
        File file = new File(directory, reason.getTimestamp() + "-" + reason.getPid() + ".json");
        DistributionRuntime.atomic(file, report.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String traceKind(int reason) {
        // Only crash, native crash and ANR exits carry a trace; every other reason returns null
        // and no trace is attached.
        switch (reason) {
            case ApplicationExitInfo.REASON_CRASH: return "java";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "tombstone";
            case ApplicationExitInfo.REASON_ANR: return "anr";
            default: return null;
        }
    }

    private static byte[] trace(ApplicationExitInfo reason, boolean tombstone) {
        try (InputStream input = reason.getTraceInputStream()) {
            if (input == null) return null;
            int limit = tombstone ? MAXIMUM_TOMBSTONE : MAXIMUM_TRACE;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            // Stream up to the source limit before filtering; the report limit is applied afterward.
            while (bytes.size() < limit && (read = input.read(buffer)) > 0) {
                // The last chunk is clipped so the buffer never exceeds the limit; e.g. 500 KiB
                // buffered plus a 16 KiB read keeps only 12 KiB.
                bytes.write(buffer, 0, Math.min(read, limit - bytes.size()));
            }
            // ANR traces are returned as read, possibly truncated at 512 KiB.
            if (!tombstone) return bytes.toByteArray();
            // A truncated tombstone cannot be stripped, so no trace is sent.
            if (bytes.size() >= limit) return null;
            byte[] filtered = stripTombstone(bytes.toByteArray());
            // A stripped payload is never truncated.
            return filtered.length <= MAXIMUM_TRACE ? filtered : null;
        } catch (Exception exception) {
            // Any read or parse failure, including an IOException from stripTombstone on malformed
            // data, yields no trace while the rest of the report is still written.
            return null;
        }
    }

    /**
     * Drops top-level fields 17, 18 and 19, and field 5 of the messages nested under
     * top-level field 16 or 25 and then field 2.
     */
    static byte[] stripTombstone(byte[] input) throws IOException {
        // Depth 0 is the top-level message.
        return filterMessage(input, 0, input.length, 0);
    }

    private static byte[] filterMessage(byte[] input, int start, int end, int depth)
        throws IOException {
        // Walks one protobuf message between start and end field by field; depth is 0 at top
        // level, 1 inside field 16 or 25, and 2 inside their field 2.
        ByteArrayOutputStream output = new ByteArrayOutputStream(end - start);
        // A one-element array lets readVarint advance the shared position.
        int[] offset = new int[] {start};
        while (offset[0] < end) {
            int fieldStart = offset[0];
            long key = readVarint(input, offset, end);
            // A key holds the field number in its upper bits and the wire type in the low three;
            // e.g. bytes 0x8A 0x01 decode to 138, giving field 17 with wire type 2.
            int field = (int) (key >>> 3);
            int wireType = (int) (key & 7L);
            int payload = offset[0];
            int length = 0;
            // Wire types 0 varint, 1 fixed 64-bit, 2 length-delimited and 5 fixed 32-bit are
            // skipped over; group types 3 and 4 are rejected.
            switch (wireType) {
                case 0:
                    readVarint(input, offset, end);
                    break;
                case 1:
                    offset[0] += 8;
                    break;
                case 2:
                    long value = readVarint(input, offset, end);
                    // The length is checked against the bytes left before the cast, so a negative
                    // or oversized value cannot overflow the offset.
                    if (value < 0 || value > end - offset[0]) {
                        throw new IOException("Truncated field");
                    }
                    length = (int) value;
                    payload = offset[0];
                    offset[0] += length;
                    break;
                case 5:
                    offset[0] += 4;
                    break;
                default:
                    throw new IOException("Unsupported wire type " + wireType);
            }
            // Fixed-width fields may step past end; that is caught here.
            if (offset[0] > end) {
                throw new IOException("Truncated tombstone");
            }
            if ((depth == 0 && (field == 17 || field == 18 || field == 19))
                || (depth == 2 && field == 5)) {
                // A dropped field is removed simply by writing nothing for it.
                continue;
            }
            boolean nested = wireType == 2
                && ((depth == 0 && (field == 16 || field == 25))
                || (depth == 1 && field == 2));
            if (nested) {
                // The child is filtered recursively and may shrink, so the key and a fresh length
                // varint are written instead of the original prefix.
                byte[] childBytes = filterMessage(input, payload, payload + length, depth + 1);
                writeVarint(output, key);
                writeVarint(output, childBytes.length);
                output.write(childBytes, 0, childBytes.length);
            } else {
                // Every other field is copied byte for byte, key included.
                output.write(input, fieldStart, offset[0] - fieldStart);
            }
        }
        return output.toByteArray();
    }

    private static long readVarint(byte[] input, int[] offset, int end) throws IOException {
        // Decodes a base-128 varint, low seven bits first, advancing offset[0]; e.g. 0xAC 0x02
        // gives 300. Running past end, or a tenth byte whose high bit is set, throws.
        long value = 0L;
        for (int shift = 0; shift < 64; shift += 7) {
            if (offset[0] >= end) throw new IOException("Truncated varint");
            byte next = input[offset[0]++];
            value |= (long) (next & 0x7f) << shift;
            if ((next & 0x80) == 0) return value;
        }
        throw new IOException("Malformed varint");
    }

    private static void writeVarint(ByteArrayOutputStream output, long value) {
        // Emits seven bits at a time, low first, with the high bit marking continuation; e.g. 300
        // becomes 0xAC 0x02.
        for (; (value & ~0x7fL) != 0; value >>>= 7) {
            output.write((int) (value & 0x7f) | 0x80);
        }
        output.write((int) value);
    }

    private static File javaTrace(Context context) {
        // A single side file: each uncaught exception overwrites it, and collect deletes it after
        // each scan.
        return new File(context.getNoBackupFilesDir(), "crash-java.txt");
    }

    private static synchronized void recordJavaCrashes(Context context) {
        if (recording) return;
        recording = true;
        // The prior handler is kept and called afterwards, so existing crash handling still runs
        // after the trace is saved.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Any failure while saving is swallowed, so writing the trace can never stop the
                // previous handler from running.
                try {
                    StringWriter writer = new StringWriter();
                    writer.append("thread ").append(thread.getName()).append('\n');
                    throwable.printStackTrace(new PrintWriter(writer));
                    byte[] trace = writer.toString().getBytes(StandardCharsets.UTF_8);
                    // Capped at 512 KiB, the same limit used when it is read back.
                    trace = Arrays.copyOf(trace, Math.min(trace.length, MAXIMUM_TRACE));
                    DistributionRuntime.atomic(javaTrace(context), trace);
                } catch (Throwable ignored) {
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    private static void prune(File directory) {
        File[] reports = directory.listFiles();
        if (reports == null || reports.length <= MAXIMUM_PENDING) return;
        // Names begin with a millisecond timestamp, so sorting by path puts the oldest first; e.g.
        // with seven files, indexes 0 and 1 are deleted.
        Arrays.sort(reports);
        // Keep the newest lexicographically timestamped reports and bound storage and uploads.
        for (int index = 0; index < reports.length - MAXIMUM_PENDING; index++) {
            if (!reports[index].delete()) {
                Log.w(TAG, "Could not prune an old report");
            }
        }
    }

    private static synchronized void send(Context context) {
        // Runs under the class lock, so collect, recording and pruning wait until every upload
        // finishes.
        File directory = directory(context);
        File[] reports = directory.listFiles();
        if (reports == null) return;
        // Transient failures stay queued; accepted or rejected reports are deleted.
        for (File report : reports) {
            int status = post(report);
            // e.g. 201 deletes the file, while 500, or -1 from a failed upload, keeps it for a
            // later send; 400, 403 and 413 count as permanent rejections.
            if ((status >= 200 && status < 300) || status == 400 || status == 403
                || status == 413) {
                if (!report.delete()) {
                    Log.w(TAG, "Could not delete a sent report");
                }
            }
        }
    }

    private static int post(File file) {
        // Returns the HTTP status, or -1 on any failure, including a file that cannot be read, a
        // refused connection or a timeout.
        HttpURLConnection connection = null;
        try {
            // The file is read before any connection is opened, so a read failure never reaches
            // the network.
            byte[] report = DistributionRuntime.read(file, MAXIMUM_REPORT);
            connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Crash-Key", REPORT_KEY);
            // Fixed-length streaming sends a Content-Length header and avoids buffering the body
            // inside the connection.
            connection.setFixedLengthStreamingMode(report.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(report);
            }
            // Sends the request and returns the HTTP status.
            return connection.getResponseCode();
        } catch (Exception exception) {
            Log.w(TAG, "Report upload failed; it stays pending", exception);
            return -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
