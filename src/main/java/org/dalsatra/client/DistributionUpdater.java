package org.dalsatra.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class DistributionUpdater implements Runnable {
    interface Listener {
        void progress(String state, long done, long total, long bytes, double speed);

        void ready(String release);

        void failed(String code, long needed);
    }

    private static final String TAG = "Client.Update";
    private static final int CONNECT_TIMEOUT = 15_000;
    private static final int READ_TIMEOUT = 20_000;
    private static final int WORKERS = 4;
    /**
     * Each chunk has an 8-byte record in the state file: a 4-byte valid length, then a 4-byte done
     * flag where 1 means hash-verified. The state file is therefore chunks * 8 bytes long, for
     * example 80 bytes for 10 chunks.
     */
    private static final int RECORD = 8;
    /**
     * The full 256 MiB is required on top of all remaining bytes before workers start; per-chunk
     * checks use an eighth of it.
     */
    private static final long SPACE_MARGIN = 256L * 1024L * 1024L;
    private static final long SYNC_STEP = 8L * 1024L * 1024L;
    /**
     * The watchdog aborts a transfer that moves under 64 KiB in a 30 s window, except while
     * paused.
     */
    private static final long STALL_WINDOW = 30_000L;
    private static final long STALL_MINIMUM = 64L * 1024L;
    /**
     * Each worker thread reuses one 256 KiB buffer; download, copy and hashing on the same thread
     * never use it at the same time.
     */
    private static final ThreadLocal<byte[]> BUFFER = new ThreadLocal<byte[]>() {
        @Override
        protected byte[] initialValue() {
            return new byte[256 * 1024];
        }
    };

    private final Context context;
    private final Listener listener;
    private final Set<Transfer> transfers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Maps a chunk's sha256 to bytes already on disk. The first source found wins. It is filled
     * before workers start and only read by them.
     */
    private final Map<String, Segment> localChunks = new HashMap<>();
    /**
     * verified holds bytes of hash-checked chunks and whole files; partial holds written but
     * unverified bytes. Their sum, capped at total, is reported as done.
     */
    private final AtomicLong verified = new AtomicLong();
    private final AtomicLong partial = new AtomicLong();
    private final AtomicLong network = new AtomicLong();
    /**
     * Counts workers currently in waitRetry.
     */
    private final AtomicInteger waitingCount = new AtomicInteger();

    private volatile boolean paused;
    private volatile boolean stopped;
    private volatile Throwable fatal;
    private volatile long total;
    private volatile long progressTime;
    private volatile double speed;
    private volatile long lastBytes;
    private volatile long lastReleaseCheck;
    private volatile String waitingKind = "waiting";
    private ConnectivityManager.NetworkCallback networkCallback;

    private String origin;
    private DistributionManifest next;

    DistributionUpdater(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Pausing disconnects live transfers; their workers keep their positions and block in check()
     * until resumed.
     */
    void pause(boolean value) {
        paused = value;
        if (value) abortTransfers();
        wake();
    }

    void stop() {
        stopped = true;
        abortTransfers();
        wake();
    }

    private void wake() {
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
        synchronized (signal) {
            signal.notifyAll();
        }
    }

    private void abortTransfers() {
        for (Transfer transfer : transfers) transfer.abort();
    }

    /**
     * The state is checked again after the wait because stop or a failure may be what woke it.
     * Abort is unchecked so it passes through methods that do not declare it.
     */
    private void check() throws InterruptedException {
        if (stopped) throw new InterruptedException();
        if (fatal != null) throw new Abort();
        synchronized (pauseLock) {
            while (paused && !stopped && fatal == null) pauseLock.wait();
        }
        if (stopped) throw new InterruptedException();
        if (fatal != null) throw new Abort();
    }

    private final Object pauseLock = new Object();
    private final Object signal = new Object();

    /**
     * work() ignores Abort because the real failure is already held in fatal.
     */
    private static final class Abort extends RuntimeException {}

    private static final class SpaceException extends Exception {
        final long needed;

        SpaceException(long needed) {
            // The value is at least 1, so a space failure never reports zero or a negative
            // shortfall.
            this.needed = Math.max(needed, 1L);
        }
    }

    private static final class HttpStatusException extends IOException {
        final int code;

        HttpStatusException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    private static final class ReleaseChanged extends Exception {}

    private static final class Transfer {
        volatile HttpsURLConnection connection;
        volatile long position;
        volatile long bytes;
        volatile long windowBytes;
        volatile long windowStart;

        void abort() {
            HttpsURLConnection value = connection;
            if (value != null) value.disconnect();
        }
    }

    /**
     * The origin must be the exact expected value, over https, with no port, credentials, path,
     * query or fragment; anything else is an integrity failure. An empty path keeps
     * "/channels/..." and "/chunks/..." well formed.
     */
    private String base() throws Exception {
        String value;
        try (InputStream input = context.getAssets().open("bootstrap/config.json")) {
            value = new JSONObject(new String(DistributionManifest.readBounded(input, 4096), "UTF-8"))
                    .getString("baseUrl");
            URL url = new URL(value);
            if (!value.equals("https://download.example")
                    || !url.getProtocol().equals("https")
                    || url.getHost().isEmpty() || url.getPort() != -1
                    || url.getUserInfo() != null || !url.getPath().isEmpty()
                    || url.getQuery() != null || url.getRef() != null) {
                throw new SecurityException("Update origin");
            }
        }
        return value;
    }

    private static HttpsURLConnection open(String value) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(value).openConnection();
        // Redirects are not followed, so a 3xx surfaces as HttpStatusException and every body
        // comes from the origin itself.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        // An identity encoding keeps Content-Length and Content-Range in terms of raw chunk bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "ClientBootstrap/2 Android");
        return connection;
    }

    private byte[] manifestBytes() throws IOException {
        HttpsURLConnection connection = open(origin + "/channels/play-production.json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        // The request is registered as a transfer so pause, stop and the watchdog can disconnect
        // it.
        Transfer transfer = new Transfer();
        transfer.connection = connection;
        transfer.windowStart = SystemClock.elapsedRealtime();
        transfers.add(transfer);
        try {
            int code = connection.getResponseCode();
            if (code != 200) throw new HttpStatusException(code);
            try (InputStream input = connection.getInputStream()) {
                return DistributionManifest.readBounded(input, 2 * 1024 * 1024);
            }
        } finally {
            transfers.remove(transfer);
            connection.disconnect();
        }
    }

    private static final class AppUpdateRequired extends Exception {
        final DistributionManifest.AppPackage app;

        AppUpdateRequired(DistributionManifest.AppPackage app) {
            this.app = app;
        }
    }

    /**
     * With a fallback, the first IOException returns null so an offline start uses the installed
     * release. Without one, it retries with backoff until stopped. Errors raised while parsing the
     * manifest are not retried.
     */
    private DistributionManifest fetchManifest(DistributionManifest fallback) throws Exception {
        for (int failures = 0; ; failures++) {
            check();
            try {
                return new DistributionManifest(context, manifestBytes());
            } catch (IOException failure) {
                // A request disconnected by pause is retried once resumed, not taken as offline.
                if (paused) continue;
                if (fallback != null) return null;
                if (stopped) throw new InterruptedException();
                Log.w(TAG, "Release channel unavailable (" + reason(failure) + "); retrying");
                waitRetry(failures + 1, failure instanceof HttpStatusException ? "server" : "waiting");
            }
        }
    }

    /**
     * This runs at most once per 15 s across all workers. A different release on the channel
     * throws ReleaseChanged, which fails this update so that run starts over with the new release.
     */
    private void confirmRelease() throws Exception {
        long now = SystemClock.elapsedRealtime();
        synchronized (this) {
            if (now - lastReleaseCheck < 15_000L) return;
            lastReleaseCheck = now;
        }
        try {
            if (!new DistributionManifest(context, manifestBytes()).release.equals(next.release)) {
                throw new ReleaseChanged();
            }
        } catch (IOException unavailable) {
            // A temporary channel error does not prove that the release changed.
        }
    }

    private void waitRetry(int failures, String kind) throws InterruptedException {
        // The backoff doubles from 1 s and is capped at 30 s: 1 failure waits 1 s, 5 wait 16 s,
        // and 6 or more give 32 s, capped to 30 s.
        long delay = Math.min(30_000L, 1_000L << Math.min(Math.max(0, failures - 1), 5));
        waitingKind = kind;
        waitingCount.incrementAndGet();
        report(true);
        try {
            synchronized (signal) {
                // No wait happens once stopped, failed or paused. wake(), also called when a
                // network becomes available, cuts the wait short.
                if (!stopped && fatal == null && !paused) signal.wait(delay);
            }
        } finally {
            waitingCount.decrementAndGet();
        }
        check();
    }

    private void reportState(String state) {
        progressTime = SystemClock.elapsedRealtime();
        listener.progress(state,
                Math.min(total, verified.get() + partial.get()), total, network.get(), speed);
    }

    private void report(boolean force) {
        long now = SystemClock.elapsedRealtime();
        if (!force && now - progressTime < 100) return;
        progressTime = now;
        // A worker's waiting state shows only when some worker is backing off and no bytes have
        // arrived for 3 s; otherwise others are still downloading.
        String state = waitingCount.get() > 0 && now - lastBytes > 3_000L
                ? waitingKind : "download";
        listener.progress(state,
                Math.min(total, verified.get() + partial.get()), total, network.get(), speed);
    }

    private static String reason(Throwable failure) {
        String message = failure.getMessage();
        return failure.getClass().getSimpleName()
                + (message == null ? "" : ": " + message);
    }

    /**
     * ENOSPC has no exception type of its own, so the messages along the cause chain are searched.
     */
    private static boolean noSpace(Throwable failure) {
        for (Throwable cursor = failure; cursor != null; cursor = cursor.getCause()) {
            String message = cursor.getMessage();
            if (message != null && (message.contains("ENOSPC") || message.contains("No space left"))) {
                return true;
            }
        }
        return false;
    }

    private static void writeFully(FileChannel channel, ByteBuffer buffer, long offset) throws IOException {
        long cursor = offset;
        while (buffer.hasRemaining()) {
            // A positional write may write fewer bytes, so the loop runs until the buffer is
            // drained. It leaves the channel position alone, so workers can write separate regions
            // of one file at once.
            cursor += channel.write(buffer, cursor);
        }
    }

    private long available() {
        StatFs stats = new StatFs(DistributionRuntime.root(context).getAbsolutePath());
        return stats.getAvailableBytes();
    }

    private long remainingBytes() {
        return Math.max(0L, total - verified.get() - partial.get());
    }

    /**
     * Each chunk attempt needs its own remaining bytes plus an eighth of the margin (32 MiB). The
     * reported shortfall is measured against all remaining bytes plus the full margin.
     */
    private void requireSpace(long needed) throws SpaceException {
        long available = available();
        if (available < needed + SPACE_MARGIN / 8L) {
            throw new SpaceException(remainingBytes() + SPACE_MARGIN - available);
        }
    }

    /**
     * The chunk is hashed in place from the building file; a short read before the end counts as a
     * mismatch.
     */
    private boolean verifyRegion(Job job, int index) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] data = BUFFER.get();
        long cursor = job.offsets[index];
        long end = cursor + job.sizes[index];
        while (cursor < end) {
            check();
            ByteBuffer buffer = ByteBuffer.wrap(data, 0, (int) Math.min(data.length, end - cursor));
            int read = job.data.read(buffer, cursor);
            if (read <= 0) return false;
            digest.update(data, 0, read);
            cursor += read;
        }
        return DistributionManifest.hex(digest.digest()).equals(job.hashes[index]);
    }

    /**
     * The copied bytes are hashed afterwards, so a stale or altered source only falls back to
     * downloading. A size mismatch or a short source returns false; a full disk raises
     * SpaceException.
     */
    private boolean copyLocal(Job job, int index, Segment source) throws Exception {
        int length = job.sizes[index];
        if (source.length != length || !source.file.isFile()) return false;
        byte[] data = BUFFER.get();
        try (FileChannel input = FileChannel.open(source.file.toPath(), StandardOpenOption.READ)) {
            if (input.size() < source.offset + length) return false;
            long copied = 0L;
            while (copied < length) {
                check();
                ByteBuffer buffer = ByteBuffer.wrap(data, 0, (int) Math.min(data.length, length - copied));
                int read = input.read(buffer, source.offset + copied);
                if (read <= 0) return false;
                writeFully(job.data, ByteBuffer.wrap(data, 0, read), job.offsets[index] + copied);
                copied += read;
            }
            job.data.force(false);
        } catch (IOException failure) {
            if (noSpace(failure)) {
                throw new SpaceException(remainingBytes() + SPACE_MARGIN - available());
            }
            return false;
        }
        return verifyRegion(job, index);
    }

    private long download(Job job, int index, long start, Transfer transfer) throws Exception {
        int expected = job.sizes[index];
        long base = job.offsets[index];
        HttpsURLConnection connection = open(origin + "/chunks/" + job.hashes[index]);
        transfer.connection = connection;
        transfer.position = start;
        transfer.windowStart = SystemClock.elapsedRealtime();
        transfer.windowBytes = transfer.bytes;
        transfers.add(transfer);
        try {
            if (start > 0L) connection.setRequestProperty("Range", "bytes=" + start + "-");
            int code = connection.getResponseCode();
            // The server ignored the Range request and sent the whole chunk. Resumed bytes leave
            // the partial count, and the record is reset before writing restarts at offset 0.
            if (code == HttpURLConnection.HTTP_OK) {
                if (start > 0L) {
                    partial.addAndGet(-start);
                    start = 0L;
                    transfer.position = 0L;
                    job.setValid(index, 0L, false);
                }
            } else {
                // A 206 response is accepted only for a resume, and only when Content-Range names
                // exactly the requested tail. For example, start 1000 of a 4096-byte chunk needs
                // "bytes 1000-4095/4096".
                if (code != HttpURLConnection.HTTP_PARTIAL || start <= 0L) throw new HttpStatusException(code);
                if (!("bytes " + start + "-" + (expected - 1) + "/" + expected)
                        .equals(connection.getHeaderField("Content-Range"))) {
                    throw new IOException("Range mismatch");
                }
            }
            long header = connection.getContentLengthLong();
            // A value of -1 means the length is not announced; any other value must equal the
            // bytes still missing from the chunk.
            if (header != -1L && header != expected - start) throw new IOException("Chunk length");
            byte[] data = BUFFER.get();
            long synced = start;
            try (InputStream input = connection.getInputStream()) {
                while (start < expected) {
                    int read = input.read(data, 0, (int) Math.min(data.length, expected - start));
                    if (read < 0) throw new EOFException("Chunk ended early");
                    // Stop ends the worker. Pause or another worker's failure becomes an
                    // IOException, so fetch keeps the position and then blocks or aborts in
                    // check().
                    if (stopped) throw new InterruptedException();
                    if (paused || fatal != null) throw new IOException("Transfer cancelled");
                    writeFully(job.data, ByteBuffer.wrap(data, 0, read), base + start);
                    start += read;
                    transfer.position = start;
                    transfer.bytes += read;
                    partial.addAndGet(read);
                    network.addAndGet(read);
                    lastBytes = SystemClock.elapsedRealtime();
                    // The data is forced before the record claims the new length, so a record
                    // never points past bytes that are on disk. A crash loses at most about 8 MiB
                    // of one chunk.
                    if (start - synced >= SYNC_STEP) {
                        job.data.force(false);
                        job.setValid(index, start, false);
                        synced = start;
                    }
                    report(false);
                }
                // One extra read rejects a body that is longer than the chunk.
                if (input.read() != -1) throw new IOException("Chunk overflow");
            }
            // The chunk is recorded at full length but not done; only fetch marks it done, after
            // the hash matches.
            job.data.force(false);
            job.setValid(index, expected, false);
        } catch (Throwable failure) {
            // Only a failed transfer drops its connection; a finished one stays reusable.
            transfers.remove(transfer);
            connection.disconnect();
            throw failure;
        }
        transfers.remove(transfer);
        return expected;
    }

    /**
     * The order is: a local copy if one exists, otherwise download or resume until the chunk is
     * full, then hash it. Bytes of an unverified chunk sit in partial and must be removed from it
     * when they move to verified or are discarded.
     */
    private void fetch(Job job, int index) throws Exception {
        int expected = job.sizes[index];
        long position = job.valid[index];
        Segment local = localChunks.get(job.hashes[index]);
        if (local != null) {
            if (copyLocal(job, index, local)) {
                partial.addAndGet(-position);
                verified.addAndGet(expected);
                job.setValid(index, expected, true);
                report(false);
                return;
            }
            // A failed copy may have overwritten the resumed prefix, so the chunk restarts from
            // zero.
            partial.addAndGet(-position);
            position = 0L;
            job.setValid(index, 0L, false);
        }
        for (int integrityFailures = 0, failures = 0; ; ) {
            check();
            if (position < expected) {
                requireSpace(expected - position);
                Transfer transfer = new Transfer();
                try {
                    position = download(job, index, position, transfer);
                    failures = 0;
                } catch (HttpStatusException failure) {
                    // Bytes written before the failure stay counted in partial, and the next
                    // attempt resumes after them. Status 416 means that range cannot be served, so
                    // the chunk starts over.
                    position = transfer.position;
                    if (failure.code == 416) {
                        partial.addAndGet(-position);
                        position = 0L;
                        job.setValid(index, 0L, false);
                        continue;
                    }
                    // These statuses can mean the chunk is no longer served because another
                    // release went live; confirmRelease checks the channel.
                    if (failure.code == 403 || failure.code == 404 || failure.code == 410) {
                        confirmRelease();
                    }
                    Log.w(TAG, "Chunk request answered " + reason(failure) + "; retrying");
                    waitRetry(++failures, failure.code == 408 || failure.code == 429
                            ? "waiting" : "server");
                } catch (IOException failure) {
                    long transferred = transfer.position;
                    if (stopped) throw new InterruptedException();
                    if (noSpace(failure)) {
                        throw new SpaceException(remainingBytes() + SPACE_MARGIN - available());
                    }
                    // Paused or failed: no backoff; the loop's check() blocks until resume or
                    // throws.
                    if (paused || fatal != null) {
                        position = transferred;
                    } else {
                        // An attempt that made progress resets the backoff, so a connection that
                        // keeps dropping after sending data retries after 1 s each time.
                        if (transferred > position) failures = 0;
                        position = transferred;
                        Log.w(TAG, "Chunk transfer interrupted (" + reason(failure) + "); retrying");
                        waitRetry(++failures, "waiting");
                    }
                }
                continue;
            }
            if (verifyRegion(job, index)) {
                partial.addAndGet(-position);
                verified.addAndGet(expected);
                job.setValid(index, expected, true);
                report(true);
                return;
            }
            Log.w(TAG, "Chunk integrity mismatch; downloading it again");
            partial.addAndGet(-position);
            position = 0L;
            job.setValid(index, 0L, false);
            // integrityFailures is never reset, so three mismatches of this chunk end the update
            // with an integrity failure.
            if (++integrityFailures >= 3) throw new SecurityException("Chunk integrity");
        }
    }

    /**
     * This runs once per job, on whichever thread completes its last chunk; the synchronized flag
     * rules out a second run. The file is forced and closed before the move. Only .so files are
     * rehashed whole; other files rely on their chunk hashes.
     */
    private void finish(Job job) throws Exception {
        synchronized (job) {
            if (job.finished) return;
            job.finished = true;
        }
        job.data.force(true);
        job.close();
        if (job.path.endsWith(".so") && !DistributionManifest.sha(job.building)
                .equals(job.record.getString("sha256"))) {
            job.building.delete();
            job.state.delete();
            throw new SecurityException("Assembled file integrity");
        }
        job.building.setWritable(false, false);
        Files.move(job.building.toPath(), job.target.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // If the process dies before this delete, the target already has the right size, and both
        // index and update treat it as finished.
        job.state.delete();
    }

    /**
     * The first failure wins. Aborting transfers makes the other workers leave their blocking
     * reads quickly.
     */
    private void fail(Throwable failure) {
        synchronized (this) {
            if (fatal == null) fatal = failure;
        }
        abortTransfers();
        wake();
    }

    /**
     * Workers claim tasks through the shared cursor, so each chunk is fetched by exactly one
     * thread.
     */
    private void work(List<Task> tasks, AtomicInteger cursor) {
        try {
            for (int position; (position = cursor.getAndIncrement()) < tasks.size(); ) {
                if (fatal != null || stopped) return;
                Task task = tasks.get(position);
                fetch(task.job, task.index);
                if (task.job.remaining.decrementAndGet() == 0) finish(task.job);
            }
        } catch (Abort | InterruptedException ignored) {
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    /**
     * Every second the speed is smoothed as 0.8 old + 0.2 new, for example 1000 and 2000 B/s give
     * 1200. Stall windows restart every 30 s even while paused. Reporting is forced every second.
     */
    private Thread watchdog() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long last = network.get();
                long time = SystemClock.elapsedRealtime();
                while (!stopped && fatal == null) {
                    try {
                        Thread.sleep(1_000L);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                    long now = SystemClock.elapsedRealtime();
                    long value = network.get();
                    double instant = (value - last) * 1_000.0 / Math.max(1L, now - time);
                    speed = speed == 0.0 ? instant : speed * 0.8 + instant * 0.2;
                    for (Transfer transfer : transfers) {
                        if (now - transfer.windowStart < STALL_WINDOW) continue;
                        if (!paused && transfer.bytes - transfer.windowBytes < STALL_MINIMUM) {
                            Log.w(TAG, "Stalled transfer replaced");
                            transfer.abort();
                        }
                        transfer.windowStart = now;
                        transfer.windowBytes = transfer.bytes;
                    }
                    report(true);
                    last = value;
                    time = now;
                }
            }
        }, "distribution-watchdog");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void watchNetwork() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                wake();
            }
        };
        try {
            manager.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException failure) {
            networkCallback = null;
        }
    }

    private void unwatchNetwork() {
        if (networkCallback == null) return;
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager != null) {
            try {
                manager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
        }
        networkCallback = null;
    }

    /**
     * complete=true trusts only whole target files, as for an installed release. Otherwise a
     * building file also counts when its state marks a chunk done at full length. A bad entry
     * skips only its file. Chunk offsets are running sums of chunk sizes.
     */
    private void index(DistributionManifest manifest, File root, boolean complete) {
        for (JSONObject file : manifest.files) {
            try {
                String path = file.getString("path");
                long size = file.getLong("size");
                JSONArray chunks = file.getJSONArray("chunks");
                File target = new File(root, path);
                File building = new File(target.getPath() + ".building");
                File state = new File(target.getPath() + ".building.state");
                boolean finished = target.isFile() && target.length() == size;
                ByteBuffer progress = null;
                if (!finished) {
                    // The building and state files must have their exact expected sizes, or the
                    // records cannot be matched to chunks.
                    if (complete || building.length() != size
                            || state.length() != (long) chunks.length() * RECORD) continue;
                    progress = ByteBuffer.wrap(Files.readAllBytes(state.toPath()));
                }
                long offset = 0L;
                for (int index = 0; index < chunks.length(); index++) {
                    JSONObject chunk = chunks.getJSONObject(index);
                    int length = chunk.getInt("size");
                    boolean verified = finished || progress.getInt(index * RECORD)
                            == length && progress.getInt(index * RECORD + 4) == 1;
                    if (verified && !localChunks.containsKey(chunk.getString("sha256"))) {
                        localChunks.put(chunk.getString("sha256"),
                                new Segment(finished ? target : building, offset, length));
                    }
                    offset += length;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sources in priority order: installed release, an earlier unfinished download for neither the
     * target nor the installed release, then loose chunk files named by a 64-digit hex hash and at
     * most 32 MiB. Their contents are not checked here; copyLocal hashes after copying.
     */
    private void indexLocal(DistributionManifest installed) {
        if (installed != null) {
            index(installed, DistributionRuntime.releaseRoot(context, installed.release), true);
        }
        File previous = new File(DistributionRuntime.root(context), "downloading.json");
        if (previous.exists()) {
            try {
                DistributionManifest manifest = new DistributionManifest(context,
                        DistributionRuntime.read(previous, 2 * 1024 * 1024));
                if (!manifest.release.equals(next.release)
                        && (installed == null || !manifest.release.equals(installed.release))) {
                    index(manifest, DistributionRuntime.releaseRoot(context, manifest.release), false);
                }
            } catch (Exception skipped) {
                Log.w(TAG, "Earlier download record skipped");
            }
        }
        File[] chunks = new File(DistributionRuntime.root(context), "chunks").listFiles();
        if (chunks == null) return;
        for (File chunk : chunks) {
            String name = chunk.getName();
            if (name.matches("[a-f0-9]{64}") && chunk.isFile()
                    && chunk.length() > 0L && chunk.length() <= 32L * 1024L * 1024L
                    && !localChunks.containsKey(name)) {
                localChunks.put(name, new Segment(chunk, 0L, (int) chunk.length()));
            }
        }
    }

    /**
     * Unless both files already match the expected layout, both are truncated and resized. Records
     * then load as done (full length, flag 1), resumable (0 < length < size), or reset when
     * inconsistent.
     */
    private void prepare(JSONObject record, File root, List<Job> jobs) throws Exception {
        Job job = new Job(record, root);
        // Listed before its files open, so runOnce closes them even when preparing fails.
        jobs.add(job);
        int count = job.sizes.length;
        boolean complete = job.building.length() == job.size
                && job.state.length() == (long) count * RECORD;
        job.target.getParentFile().mkdirs();
        // A file left read-only by finish before its move is made writable before opening for
        // writing.
        if (job.building.exists()) job.building.setWritable(true, false);
        job.dataFile = new RandomAccessFile(job.building, "rw");
        job.stateFile = new RandomAccessFile(job.state, "rw");
        if (!complete) {
            job.dataFile.setLength(0L);
            job.dataFile.setLength(job.size);
            job.stateFile.setLength(0L);
            job.stateFile.setLength((long) count * RECORD);
        }
        job.data = job.dataFile.getChannel();
        job.records = job.stateFile.getChannel();
        ByteBuffer progress = ByteBuffer.allocate(count * RECORD);
        while (progress.hasRemaining() && job.records.read(progress, progress.position()) > 0) {
            // Load the saved per-chunk progress records.
        }
        for (int index = 0; index < count; index++) {
            int valid = progress.getInt(index * RECORD);
            int done = progress.getInt(index * RECORD + 4);
            if (done == 1 && valid == job.sizes[index]) {
                job.done[index] = true;
                job.valid[index] = valid;
                verified.addAndGet(valid);
            } else if (valid > 0 && valid < job.sizes[index]) {
                job.valid[index] = valid;
                partial.addAndGet(valid);
            } else if (valid != 0 || done != 0) {
                job.setValid(index, 0L, false);
            }
            if (!job.done[index]) job.remaining.incrementAndGet();
        }
    }

    @Override
    public void run() {
        long started = SystemClock.elapsedRealtime();
        watchNetwork();
        try {
            for (;;) {
                try {
                    runOnce(started);
                    break;
                } catch (ReleaseChanged changed) {
                    Log.w(TAG, "A newer release went live during the download; continuing with it");
                    // A ReleaseChanged from a worker arrives through fatal, so fatal is cleared or
                    // the next attempt would abort at its first check().
                    fatal = null;
                }
            }
        } catch (InterruptedException cancelled) {
            // The interrupt status is restored for the thread's owner.
            Thread.currentThread().interrupt();
        } catch (SpaceException failure) {
            Log.w(TAG, "Not enough free space; needed " + failure.needed + " more bytes");
            listener.failed("BOOTSTRAP_SPACE_NEEDED", failure.needed);
        } catch (AppUpdateRequired required) {
            Log.w(TAG, "A newer app version is required"
                    + (required.app == null ? "" : ": " + required.app.versionName));
            DistributionDownloads.get(context).announce(required.app);
            listener.failed("BOOTSTRAP_APP_UPDATE", 0L);
        } catch (SecurityException failure) {
            Log.e(TAG, "Release validation failed", failure);
            listener.failed("BOOTSTRAP_INTEGRITY", 0L);
        } catch (Throwable failure) {
            Log.e(TAG, "Download stopped", failure);
            // A network failure is not reported after stop, since stopping itself aborts
            // transfers.
            if (!stopped) listener.failed("BOOTSTRAP_NETWORK", 0L);
        } finally {
            unwatchNetwork();
        }
    }

    /**
     * Counters and localChunks are reset because a restart after ReleaseChanged recounts
     * everything. The file lock keeps a second updater off the same files; within this process the
     * lock shows up as OverlappingFileLockException. Acquisition polls every 250 ms and still
     * honours stop and pause.
     */
    private void runOnce(long started) throws Exception {
        File root = DistributionRuntime.root(context);
        root.mkdirs();
        verified.set(0L);
        partial.set(0L);
        localChunks.clear();
        total = 0L;
        FileLock lock = null;
        try (RandomAccessFile guard = new RandomAccessFile(new File(root, "update.lock"), "rw")) {
            while (lock == null) {
                check();
                try {
                    lock = guard.getChannel().tryLock();
                } catch (OverlappingFileLockException ignored) {
                    // The lock is already held within this process.
                }
                if (lock == null) Thread.sleep(250L);
            }
            List<Job> jobs = new ArrayList<>();
            try {
                update(started, jobs);
            } finally {
                // Jobs are closed and the lock is released even when the update fails; Job.close
                // tolerates jobs that finish already closed.
                for (Job job : jobs) job.close();
                lock.release();
            }
        }
    }

    private void update(long started, List<Job> jobs) throws Exception {
        File root = DistributionRuntime.root(context);
        DistributionManifest active = DistributionRuntime.current(context);
        // A pending marker while the game is not running means the last startup failed. The
        // previous generation is restored as active and the failed release is recorded, unless the
        // previous one is unsupported. The marker is removed in both cases.
        if (DistributionRuntime.pending(context).exists()
                && !DistributionRuntime.gameRunning(context, active == null ? "" : active.release)) {
            File previousFile = new File(root, "previous.json");
            DistributionManifest previous = previousFile.exists() ? new DistributionManifest(context,
                    DistributionRuntime.read(previousFile, 2 * 1024 * 1024)) : null;
            if (previous != null && !DistributionRuntime.supported(previous)) {
                Log.w(TAG, "Not rolling back to " + previous.release + ": older than this app's content");
            } else if (previous != null) {
                String rejected = active == null ? "" : active.release;
                DistributionRuntime.atomic(new File(root, "rejected-release.txt"),
                        rejected.getBytes("UTF-8"));
                DistributionRuntime.atomic(DistributionRuntime.active(context), previous.envelope);
                active = previous;
                Log.w(TAG, "Recovered previous generation after failed startup");
            }
            new AtomicFile(DistributionRuntime.pending(context)).delete();
        }
        // A release from another channel only serves as a source of local chunks.
        DistributionManifest indexed = null;
        // A release from another channel is never the installed base; it only feeds local chunks
        // and unchanged files.
        if (active != null && !active.own()) {
            indexed = active;
            active = null;
        }
        if (active != null) indexed = active;
        String rejected = "";
        File rejectedFile = new File(root, "rejected-release.txt");
        if (rejectedFile.exists()) {
            rejected = new String(DistributionRuntime.read(rejectedFile, 256), "UTF-8");
        }
        reportState("checking");
        origin = base();
        boolean installedValid = active != null && DistributionRuntime.supported(active);
        if (active != null && !installedValid) {
            Log.w(TAG, "Installed release " + active.release + " is older than this app's content");
        }
        next = fetchManifest(installedValid ? active : null);
        if (next == null) {
            next = active;
            Log.w(TAG, "Offline: using verified installed release");
        }
        // A rejected release is not installed again while a valid installed release remains.
        if (next.release.equals(rejected) && installedValid) {
            next = active;
        }
        if (!next.own()) throw new SecurityException("Release channel");
        if (!DistributionRuntime.supported(next)) {
            throw new SecurityException("Release older than this app");
        }
        if (next.app != null && next.app.versionCode > ClientBuildConfig.APP_BUILD) {
            throw new AppUpdateRequired(next.app);
        }
        if (next.minimumBuild > ClientBuildConfig.APP_BUILD) {
            throw new AppUpdateRequired(next.app);
        }
        SharedPreferences preferences = context.getSharedPreferences("distribution", Context.MODE_PRIVATE);
        long lastSequence = preferences.getLong("sequence", 0L);
        // Sequence numbers must not go back, except when re-checking the active release. The
        // stored value is raised only after a successful switch.
        if (next.sequence < lastSequence && (active == null || !next.release.equals(active.release))) {
            throw new SecurityException("Release downgrade");
        }
        total = next.total;
        File release = DistributionRuntime.releaseRoot(context, next.release);
        release.mkdirs();
        boolean newRelease = active == null || !next.release.equals(active.release);
        // Re-checking the installed release gains nothing from local indexing.
        if (newRelease) indexLocal(indexed);
        for (JSONObject file : next.files) {
            check();
            String relative = file.getString("path");
            long size = file.getLong("size");
            File destination = new File(release, relative);
            destination.getParentFile().mkdirs();
            // Existing files pass on size alone; only .so files are rehashed.
            if (destination.isFile() && destination.length() == size
                    && (!relative.endsWith(".so")
                    || DistributionManifest.sha(destination).equals(file.getString("sha256")))) {
                verified.addAndGet(size);
                continue;
            }
            if (destination.exists() && !destination.delete()) {
                throw new IOException("Cannot replace invalid release file");
            }
            JSONObject inherited = indexed == null ? null : indexed.byPath.get(relative);
            if (inherited != null && inherited.getString("sha256").equals(file.getString("sha256"))) {
                File source = new File(DistributionRuntime.releaseRoot(context, indexed.release), relative);
                if (source.isFile() && source.length() == size
                        && (!relative.endsWith(".so")
                        || DistributionManifest.sha(source).equals(file.getString("sha256")))) {
                    try {
                        // An unchanged file is linked to its canonical source; a filesystem that
                        // refuses the link gets a copy.
                        Files.createSymbolicLink(destination.toPath(), source.getCanonicalFile().toPath());
                    } catch (FileSystemException unsupported) {
                        Files.copy(source.toPath(), destination.toPath());
                    }
                    verified.addAndGet(size);
                    continue;
                }
            }
            prepare(file, release, jobs);
        }
        List<Task> tasks = new ArrayList<>();
        for (Job job : jobs) {
            // A job with every chunk done gets no task, so it is finished here.
            if (job.remaining.get() == 0) {
                finish(job);
                continue;
            }
            for (int index = 0; index < job.sizes.length; index++) {
                if (!job.done[index]) tasks.add(new Task(job, index));
            }
        }
        if (!tasks.isEmpty()) {
            long requiredSpace = remainingBytes() + SPACE_MARGIN;
            long availableSpace = available();
            if (availableSpace < requiredSpace) throw new SpaceException(requiredSpace - availableSpace);
            // Recording the target lets a later run aimed at a different release reuse these
            // chunks.
            if (newRelease) {
                DistributionRuntime.atomic(new File(DistributionRuntime.root(context),
                        "downloading.json"), next.envelope);
            }
            Log.w(TAG, "Downloading " + next.release + ": " + tasks.size() + " chunks, "
                    + remainingBytes() + " bytes left of " + total + ", "
                    + localChunks.size() + " local chunks available");
            lastBytes = SystemClock.elapsedRealtime();
            report(true);
            AtomicInteger cursor = new AtomicInteger();
            List<Thread> workers = new ArrayList<>();
            Thread dog = watchdog();
            try {
                for (int worker = 0; worker < Math.min(WORKERS, tasks.size()); worker++) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            work(tasks, cursor);
                        }
                    }, "distribution-download-" + worker);
                    workers.add(thread);
                    thread.start();
                }
                for (Thread worker : workers) worker.join();
            } catch (InterruptedException cancelled) {
                stop();
                for (Thread worker : workers) worker.join(5_000L);
                throw cancelled;
            } finally {
                dog.interrupt();
            }
            // Stop wins over failure. fatal is rethrown here so run maps it to a failure code. An
            // unfinished job means a worker left early.
            if (stopped) throw new InterruptedException();
            if (fatal instanceof Exception) throw (Exception) fatal;
            if (fatal instanceof Error) throw (Error) fatal;
            for (Job job : jobs) {
                if (!job.finished) throw new IOException("Download incomplete");
            }
        }
        reportState("verifying");
        // Switching the active manifest is the commit point. The release manifest and
        // previous.json are written before it, the sequence after it, and a crash earlier leaves
        // the old release active.
        DistributionRuntime.atomic(new File(release, "manifest.json"), next.envelope);
        if (active != null && !active.release.equals(next.release)) {
            DistributionRuntime.atomic(new File(DistributionRuntime.root(context), "previous.json"),
                    active.envelope);
        }
        DistributionRuntime.atomic(DistributionRuntime.active(context), next.envelope);
        // commit() stores the sequence synchronously, before ready is reported.
        preferences.edit().putLong("sequence", Math.max(lastSequence, next.sequence)).commit();
        new File(DistributionRuntime.root(context), "downloading.json").delete();
        if (!tasks.isEmpty()) {
            long elapsed = Math.max(1L, (SystemClock.elapsedRealtime() - started) / 1_000L);
            Log.w(TAG, "Release " + next.release + " ready: "
                    + network.get() + " bytes downloaded in " + elapsed + " s");
        }
        if (!stopped) listener.ready(next.release);
    }

    private static final class Task {
        final Job job;
        final int index;

        Task(Job job, int index) {
            this.job = job;
            this.index = index;
        }
    }

    private static final class Segment {
        final File file;
        final long offset;
        final int length;

        Segment(File file, long offset, int length) {
            this.file = file;
            this.offset = offset;
            this.length = length;
        }
    }

    private static final class Job {
        final JSONObject record;
        final String path;
        final long size;
        final File target;
        final File building;
        final File state;
        final long[] offsets;
        final int[] sizes;
        final String[] hashes;
        final long[] valid;
        final boolean[] done;
        final AtomicInteger remaining = new AtomicInteger();
        RandomAccessFile dataFile;
        RandomAccessFile stateFile;
        FileChannel data;
        FileChannel records;
        boolean finished;

        Job(JSONObject record, File root) throws Exception {
            this.record = record;
            path = record.getString("path");
            size = record.getLong("size");
            target = new File(root, path);
            building = new File(target.getPath() + ".building");
            state = new File(target.getPath() + ".building.state");
            JSONArray descriptors = record.getJSONArray("chunks");
            int count = descriptors.length();
            offsets = new long[count];
            sizes = new int[count];
            hashes = new String[count];
            valid = new long[count];
            done = new boolean[count];
            long offset = 0L;
            for (int index = 0; index < count; index++) {
                JSONObject descriptor = descriptors.getJSONObject(index);
                offsets[index] = offset;
                sizes[index] = descriptor.getInt("size");
                hashes[index] = descriptor.getString("sha256");
                offset += sizes[index];
            }
        }

        /**
         * The record is written and forced at once; the length fits an int because chunk sizes are
         * ints.
         */
        void setValid(int index, long length, boolean complete) throws IOException {
            valid[index] = length;
            done[index] = complete;
            ByteBuffer value = ByteBuffer.allocate(RECORD);
            ((Buffer) value.putInt((int) length).putInt(complete ? 1 : 0)).flip();
            writeFully(records, value, (long) index * RECORD);
            records.force(false);
        }

        /**
         * Closing is idempotent, since both finish and runOnce close jobs.
         */
        void close() {
            try {
                if (dataFile != null) dataFile.close();
            } catch (IOException ignored) {
            }
            try {
                if (stateFile != null) stateFile.close();
            } catch (IOException ignored) {
            }
            dataFile = null;
            stateFile = null;
            data = null;
            records = null;
        }
    }
}
