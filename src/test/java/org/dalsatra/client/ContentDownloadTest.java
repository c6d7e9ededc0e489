package org.dalsatra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ContentDownloadTest {
    @Rule public final TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ReleasePublisher publisher;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(temp.newFolder("server"));
        publisher = new ReleasePublisher(server.root());
        freeSpace(1L << 30);
    }

    @After
    public void stopAll() throws Exception {
        server.close();
        // DistributionDownloads is a process-wide singleton that outlives a test's application.
        Field field = DistributionDownloads.class.getDeclaredField("instance");
        field.setAccessible(true);
        DistributionDownloads downloads = (DistributionDownloads) field.get(null);
        if (downloads == null) return;
        downloads.stop();
        Field worker = DistributionDownloads.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(downloads)).shutdown();
        ((ExecutorService) worker.get(downloads)).awaitTermination(30, TimeUnit.SECONDS);
        field.set(null, null);
    }

    private void freeSpace(long bytes) {
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(DistributionRuntime.root(app), blocks * 2, blocks, blocks);
    }

    /** Runs the main looper in real time until the condition holds. */
    private static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    private static Intent awaitStart(BootstrapActivity activity) throws InterruptedException {
        assertTrue("an activity is started",
                until(() -> shadowOf(activity).peekNextStartedActivity() != null, 60_000));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartDownloadsTheReleaseAndStartsTheGame() throws Exception {
        File content = ReleasePublisher.sampleContent(temp.newFolder("content"), 700_000, 1);
        publisher.publish(content, "r1", 1065);
        BootstrapActivity activity = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        assertEquals(ClientNativeActivity.class.getName(),
                awaitStart(activity).getComponent().getClassName());
        for (String path : new String[] {"assets/portable.m2pack", "assets/packs.json",
                "assets/PORTABLE_PACKAGE_MANIFEST.txt", "assets/pack/base", "assets/pack/world"}) {
            assertArrayEquals(path, Files.readAllBytes(new File(content, path).toPath()),
                    Files.readAllBytes(new File(DistributionRuntime.releaseRoot(app, "r1"), path).toPath()));
        }
        assertEquals("r1", DistributionRuntime.current(app).release);
        assertEquals(1065L, app.getSharedPreferences("distribution", 0).getLong("sequence", 0));
    }
}
