/*
 * Keeps one application-scoped download session: start creates a DistributionUpdater and runs it
 * on a single worker thread, and this object, as its listener, records the latest progress,
 * readiness or failure in volatile fields before forwarding each event to attached listeners.
 * Screens can attach, detach and poll the getters at any time, so state survives their recreation.
 * While bytes remain in a transfer phase it starts the DownloadService, at most once every five
 * seconds. ready and failed clear running, which allows the next start.
 */
package org.dalsatra.client;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Process-wide owner of content downloads, independent of activity lifecycles. */
final class DistributionDownloads implements DistributionUpdater.Listener {
    /**
     * Created lazily under the class lock and kept for the process lifetime.
     */
    private static DistributionDownloads instance;

    /**
     * A single thread, so an updater queued after stop runs only once the previous one returns.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write lets callbacks on the worker iterate while screens attach or detach on other
     * threads.
     */
    private final CopyOnWriteArrayList<DistributionUpdater.Listener> listeners =
        new CopyOnWriteArrayList<>();
    private final Context context;
    private DistributionUpdater updater;
    /**
     * elapsedRealtime of the last service request, or 0 before the first.
     */
    private long serviceRequested;

    private volatile boolean running;
    private volatile boolean paused;
    private volatile String state = "checking";
    private volatile String ready;
    private volatile String failure;
    private volatile long failureBytes;
    private volatile DistributionManifest.AppPackage announced;
    private volatile long done;
    private volatile long total;
    private volatile long network;
    private volatile double speed;

    static synchronized DistributionDownloads get(Context context) {
        if (instance == null) instance = new DistributionDownloads(context.getApplicationContext());
        return instance;
    }

    private DistributionDownloads(Context context) {
        this.context = context;
    }

    /** Starts a new download unless one is already running. */
    synchronized void start() {
        // A second start while running is ignored; otherwise every progress and result field is
        // reset before the new run.
        if (running) return;
        running = true;
        paused = false;
        failure = null;
        ready = null;
        failureBytes = 0;
        announced = null;
        state = "checking";
        done = 0;
        total = 0;
        network = 0;
        speed = 0;
        updater = new DistributionUpdater(context, this);
        worker.execute(updater);
    }

    synchronized void pause(boolean value) {
        paused = value;
        if (updater != null) updater.pause(value);
    }

    synchronized void stop() {
        if (updater != null) updater.stop();
        // running is cleared here without waiting for the updater to return.
        running = false;
    }

    void attach(DistributionUpdater.Listener listener) {
        // addIfAbsent keeps one registration per listener, so repeated attaches do not duplicate
        // callbacks.
        listeners.addIfAbsent(listener);
    }

    void detach(DistributionUpdater.Listener listener) {
        listeners.remove(listener);
    }

    boolean running() {
        return running;
    }

    boolean paused() {
        return paused;
    }

    String state() {
        return state;
    }

    String failure() {
        return failure;
    }

    long failureBytes() {
        return failureBytes;
    }

    String readyRelease() {
        return ready;
    }

    long done() {
        return done;
    }

    long total() {
        return total;
    }

    long network() {
        return network;
    }

    double speed() {
        return speed;
    }

    DistributionManifest.AppPackage announced() {
        return announced;
    }

    void announce(DistributionManifest.AppPackage value) {
        announced = value;
    }

    synchronized void consumeReady() {
        // readyRelease returns null from here until the next ready.
        ready = null;
    }

    @Override
    public void progress(String state, long done, long total, long network, double speed) {
        this.state = state;
        this.done = done;
        this.total = total;
        this.network = network;
        this.speed = speed;
        // A remaining content transfer requests the download service.
        if (total > 0 && done < total && !"checking".equals(state) && !"verifying".equals(state)) {
            // e.g. state downloading with 40 of 100 bytes requests the service; checking,
            // verifying or done >= total do not.
            requestService();
        }
        for (DistributionUpdater.Listener listener : listeners) {
            listener.progress(state, done, total, network, speed);
        }
    }

    @Override
    public void ready(String release) {
        synchronized (this) {
            // running is cleared under the lock before listeners run, so a listener can call start
            // again at once.
            running = false;
            ready = release;
        }
        for (DistributionUpdater.Listener listener : listeners) listener.ready(release);
    }

    @Override
    public void failed(String message, long savedBytes) {
        synchronized (this) {
            running = false;
            failure = message;
            failureBytes = savedBytes;
        }
        for (DistributionUpdater.Listener listener : listeners) listener.failed(message, savedBytes);
    }

    private void requestService() {
        long now = SystemClock.elapsedRealtime();
        synchronized (this) {
            // A call within 5 s of the last accepted request returns; e.g. requests at 10000 and
            // 12000 ms send one, and a third at 16000 sends another.
            if (serviceRequested != 0 && now - serviceRequested < 5000) return;
            serviceRequested = now;
        }
        // The service is started only if it is not already active.
        if (!DownloadService.active()) DownloadService.start(context);
    }
}
