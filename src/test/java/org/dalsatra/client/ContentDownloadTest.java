/*
 * Drives the bootstrap screen end to end under Robolectric, against a local stub server that
 * serves published releases. Each test publishes sample content as a numbered release, launches
 * BootstrapActivity, reads the screen by drawing it to a canvas and collecting the drawn texts,
 * and presses its button by design coordinates. A test ends when the bootstrap starts
 * ClientNativeActivity; the installed files are then compared byte for byte with what was
 * published. The DistributionDownloads singleton and the faked free space are set up again around
 * every test, because the singleton outlives the test's application.
 */
package org.dalsatra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The landscape 960x540 dp configuration gives the screen the fixed size that tap's letterbox
 * arithmetic is applied to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ContentDownloadTest {
    /**
     * Holds the stub server's files and every sample content tree; it is removed after each test.
     */
    @Rule public final TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ReleasePublisher publisher;

    @Before
    public void startServer() throws Exception {
        // Clears a singleton left behind by an earlier test class before this test's server
        // exists.
        resetDownloads();
        server = StubServer.start(temp.newFolder("server"));
        publisher = new ReleasePublisher(server.root());
        // One GiB of free space by default, so only the space test meets the shortfall path.
        freeSpace(1L << 30);
    }

    @After
    public void stopAll() throws Exception {
        server.close();
        resetDownloads();
    }

    /** DistributionDownloads is a process-wide singleton that outlives a test's application. */
    static void resetDownloads() throws Exception {
        // The singleton is read by reflection; null means no test has created one yet, so there is
        // nothing to stop.
        Field field = DistributionDownloads.class.getDeclaredField("instance");
        field.setAccessible(true);
        DistributionDownloads downloads = (DistributionDownloads) field.get(null);
        if (downloads == null) return;
        // stop comes first so no new work is queued, then the worker pool is shut down and given
        // up to 30 seconds to finish its current task.
        downloads.stop();
        Field worker = DistributionDownloads.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(downloads)).shutdown();
        ((ExecutorService) worker.get(downloads)).awaitTermination(30, TimeUnit.SECONDS);
        // Clearing the field makes the next DistributionDownloads.get build a fresh instance for
        // the new application.
        field.set(null, null);
    }

    private void freeSpace(long bytes) {
        // Converts bytes to Robolectric's fixed block size; the total is registered as twice the
        // free count, and free and available are the same.
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(DistributionRuntime.root(app), blocks * 2, blocks, blocks);
    }

    /** Runs the main looper in real time until the condition holds. */
    static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        // Each round sleeps 20 ms of real time, for the download threads, and advances the main
        // looper by 20 ms, for posted UI work. A timeout returns false rather than failing, so
        // until(() -> false, n) serves as a plain wait that keeps the looper running.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    private static View screen(BootstrapActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The texts the bootstrap screen draws now, one a line. */
    static String shown(BootstrapActivity activity) {
        View view = screen(activity);
        // Drawing into a bitmap-backed canvas lets the Robolectric canvas shadow record each text
        // drawn, in draw order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            out.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
        }
        return out.toString();
    }

    private static boolean shows(BootstrapActivity activity, String text) throws InterruptedException {
        return until(() -> shown(activity).contains(text), 30_000);
    }

    /** Taps the middle of the button (design rect 850,593-1070,651 in 1920x840, letterboxed). */
    static void tap(BootstrapActivity activity) {
        shown(activity); // the button takes its place when the screen is drawn
        View view = screen(activity);
        // The 1920x840 design is scaled uniformly and centred; the button's centre is (960, 622).
        // For a 1920x1080 px view the scale is min(1, 1.29) = 1, so x = 0 + 960 = 960 and y =
        // (1080 - 840) / 2 + 622 = 742.
        float scale = Math.min(view.getWidth() / 1920f, view.getHeight() / 840f);
        float x = (view.getWidth() - scale * 1920) / 2 + 960 * scale;
        float y = (view.getHeight() - scale * 840) / 2 + 622 * scale;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The down and up share a position and come 80 ms apart, which the view treats as a click.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits for the hand-off to the game, then lets the bootstrap screen go as Android does. */
    private static void awaitGame(ActivityController<BootstrapActivity> controller) throws Exception {
        BootstrapActivity activity = controller.get();
        // Waits up to 60 seconds, because the whole release download can happen before the
        // hand-off.
        assertTrue("an activity is started",
                until(() -> shadowOf(activity).peekNextStartedActivity() != null, 60_000));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClientNativeActivity.class.getName(), started.getComponent().getClassName());
        // Finishing the bootstrap activity's lifecycle lets anything it holds be released before
        // the next launch in the same test.
        controller.pause().stop().destroy();
    }

    private static ActivityController<BootstrapActivity> launch() {
        return Robolectric.buildActivity(BootstrapActivity.class).setup();
    }

    private List<String> chunkRequests(int from) {
        // Server request lines from index from onward, keeping only those for chunk paths, so a
        // test can count what one launch fetched.
        List<String> all = server.requests();
        all = all.subList(from, all.size());
        all.removeIf(line -> !line.contains(" /chunks/"));
        return all;
    }

    private void assertInstalled(File content, String release) throws Exception {
        try (Stream<Path> files = Files.walk(content.toPath())) {
            // Walks the published tree and compares each regular file with the file at the same
            // relative path under the release's install folder.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                assertArrayEquals(file.toString(), Files.readAllBytes(file), Files.readAllBytes(
                        DistributionRuntime.releaseRoot(app, release).toPath()
                                .resolve(content.toPath().relativize(file))));
            }
        }
        // Checks that the runtime also records the release as current, not only that its files are
        // present.
        assertEquals(release, DistributionRuntime.current(app).release);
    }

    private File sample(String name, int seed) throws Exception {
        // 700_000 is the content size passed to the publisher; the seed picks the content, and the
        // same seed is used twice in the reuse test.
        return ReleasePublisher.sampleContent(temp.newFolder(name), 700_000, seed);
    }

    @Test
    public void firstStartDownloadsTheReleaseAndStartsTheGame() throws Exception {
        File content = sample("content", 1);
        publisher.publish(content, "r1", 1065);
        awaitGame(launch());
        assertInstalled(content, "r1");
        // The release's sequence number, 1065, is stored in the "distribution" preferences once
        // the install completes.
        assertEquals(1065L, app.getSharedPreferences("distribution", 0).getLong("sequence", 0));
    }

    @Test
    public void pauseAndResumeThroughTheButtonContinueTheChunkWithARange() throws Exception {
        File content = sample("content", 2);
        publisher.publish(content, "r1", 1065);
        // Slows the server so the download is still running when the button is pressed.
        server.throttle(40_000);
        ActivityController<BootstrapActivity> controller = launch();
        // Pressing only after some bytes are done makes the resume continue a partly fetched
        // chunk.
        assertTrue(until(() -> DistributionDownloads.get(app).done() > 0, 30_000));
        tap(controller.get());
        assertTrue(shows(controller.get(), "Download paused\n"));
        assertTrue(shown(controller.get()).contains("Resume\n"));
        // Nothing more arrives while paused (the count is reported at least once a second).
        until(() -> false, 2_000);
        long received = DistributionDownloads.get(app).network();
        until(() -> false, 1_200);
        assertEquals(received, DistributionDownloads.get(app).network());
        server.throttle(0);
        tap(controller.get());
        awaitGame(controller);
        assertInstalled(content, "r1");
        // String.matches needs the whole line, so this asks for an open-ended range starting at a
        // non-zero offset, like "bytes=51200-".
        assertTrue(server.requests().toString(), chunkRequests(0).stream()
                .anyMatch(line -> line.matches(".* bytes=[1-9][0-9]*-")));
    }

    @Test
    public void secondReleaseReusesUnchangedDataAndAFailedStartRollsBack() throws Exception {
        File first = sample("first", 3);
        publisher.publish(first, "r1", 1065);
        awaitGame(launch());
        // The game presented r1, which removes the pending-launch marker.
        assertTrue(DistributionRuntime.pending(app).delete());
        File second = sample("second", 3);
        // Flipping the lowest bit of the last byte changes one file in one place; with the same
        // seed as first, every other file is identical.
        byte[] world = Files.readAllBytes(second.toPath().resolve("assets/pack/world"));
        world[world.length - 1] ^= 1;
        Files.write(second.toPath().resolve("assets/pack/world"), world);
        publisher.publish(second, "r2", 1066);
        int before = server.requests().size();
        awaitGame(launch());
        assertInstalled(second, "r2");
        // Only the last chunk of the one changed file is fetched.
        assertEquals(1, chunkRequests(before).size());
        // r2's start never presented, so its marker is left: the next start goes back to r1.
        before = server.requests().size();
        awaitGame(launch());
        assertInstalled(first, "r1");
        // Rolling back uses r1's files that are still installed, so no chunk is fetched.
        assertEquals(0, chunkRequests(before).size());
    }

    @Test
    public void integrityFailureIsShownAndRetryStartsAgain() throws Exception {
        File content = sample("content", 4);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A freshly generated RSA key signs this envelope, so the client cannot verify it.
        new ReleasePublisher(server.root()).signWith(generator.generateKeyPair().getPrivate())
                .publish(content, "r1", 1065);
        ActivityController<BootstrapActivity> controller = launch();
        assertTrue(shows(controller.get(), "The downloaded content could not be verified.\n"));
        assertTrue(shown(controller.get()).contains("Retry\n"));
        // Publishing again with the test publisher's own key replaces the bad envelope before
        // Retry is pressed.
        publisher.publish(content, "r1", 1065);
        tap(controller.get());
        awaitGame(controller);
        assertInstalled(content, "r1");
    }

    @Test
    public void spaceShortfallIsShownAndRetriedOnResume() throws Exception {
        File content = sample("content", 5);
        // total comes from parsing the published envelope, which is how the expected shortfall is
        // known in advance.
        long total = new DistributionManifest(app, publisher.publish(content, "r1", 1065)).total;
        freeSpace(200L << 20);
        ActivityController<BootstrapActivity> controller = launch();
        // Everything remaining plus the 256 MiB margin, less what is free.
        String needed = String.format(java.util.Locale.getDefault(), "%.2f MB",
                (total + (256L << 20) - (200L << 20)) / 1e6);
        assertTrue(shows(controller.get(), "Not enough free space: " + needed + " more needed."));
        freeSpace(1L << 30);
        // Restoring the space alone is not enough; the check runs again when the activity resumes.
        controller.pause().resume();
        awaitGame(controller);
        assertInstalled(content, "r1");
    }

    @Test
    public void withNoServerItWaitsAndReachesReadyOnceTheServerAnswers() throws Exception {
        File content = sample("content", 6);
        publisher.publish(content, "r1", 1065);
        // The release is published first and the server is then closed, so the bootstrap finds no
        // answer at all.
        server.close();
        ActivityController<BootstrapActivity> controller = launch();
        assertTrue(shows(controller.get(), "Waiting for the network…"));
        // The new server serves the same root folder, so the release published before is still
        // there.
        server = StubServer.start(server.root());
        awaitGame(controller);
        assertInstalled(content, "r1");
    }
}
