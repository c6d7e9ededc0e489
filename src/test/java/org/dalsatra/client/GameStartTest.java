/*
 * Sets up an installed release as the bootstrap leaves it and starts ClientNativeActivity on it;
 * install and start are also used by the other engine tests. The tests check which release the
 * game process takes, that the startup cover shows and then goes, that files left from earlier
 * downloads and releases are cleared, and that content whose sequence is too low sends the user
 * back to the bootstrap.
 */
package org.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.dalsatra.client.stubs.ReleasePublisher;
import org.dalsatra.client.stubs.ShadowClientNativeActivity;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    @Rule public final TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Makes release as the bootstrap leaves it: files in place and its signed manifest active. */
    static void install(TemporaryFolder temp, String release, long sequence) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 20_000 is the content size given to the publisher and 1 its seed, giving a small tree.
        File content = ReleasePublisher.sampleContent(temp.newFolder(), 20_000, 1);
        // The release is published to a throwaway folder only to get its signed envelope; the
        // files are copied in below.
        byte[] envelope = new ReleasePublisher(temp.newFolder()).publish(content, release, sequence);
        File target = DistributionRuntime.releaseRoot(app, release);
        try (var paths = Files.walk(content.toPath())) {
            for (var path : (Iterable<java.nio.file.Path>) paths::iterator) {
                File copy = new File(target, content.toPath().relativize(path).toString());
                // Directories are made before their contents, since Files.walk visits a directory
                // before the entries in it.
                if (Files.isDirectory(path)) copy.mkdirs(); else Files.copy(path, copy.toPath());
            }
        }
        // Writing the envelope as the active manifest is the last step, once every file is in
        // place.
        DistributionRuntime.atomic(DistributionRuntime.active(app), envelope);
    }

    /** Starts the game on an installed release, as the bootstrap's hand-off does. */
    static ClientNativeActivity start(TemporaryFolder temp) throws Exception {
        install(temp, "r1", 1065);
        return Robolectric.buildActivity(ClientNativeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ClientNativeActivity.class)).setup().get();
    }

    @Test
    public void startsTheVerifiedReleaseAndLiftsTheCoverAtTheFirstFrame() throws Exception {
        install(temp, "r1", 1065);
        File root = DistributionRuntime.root(app);
        // A file in an older release, r0, which the game is expected to remove.
        File stale = new File(DistributionRuntime.releases(app), "r0/assets/packs.json");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[1]);
        // A partly downloaded chunk named by 64 hex characters, also expected to be removed.
        File chunk = new File(root, "chunks/" + "a".repeat(64) + ".part");
        chunk.getParentFile().mkdirs();
        Files.write(chunk.toPath(), new byte[1]);
        // A pending-launch marker holding "{}", which is expected to be deleted once the game
        // presents.
        DistributionRuntime.atomic(DistributionRuntime.pending(app), new byte[] {'{', '}'});

        var controller = Robolectric.buildActivity(ClientNativeActivity.class,
                new Intent(app, ClientNativeActivity.class)).create();
        // Creating the activity alone is enough to write game-process.json naming the release in
        // use.
        assertEquals("r1", new JSONObject(new String(Files.readAllBytes(
                new File(root, "game-process.json").toPath()), "UTF-8")).getString("release"));
        Dialog cover = ShadowDialog.getLatestDialog();
        assertTrue(cover.isShowing());

        assertTrue(((android.view.ViewGroup) cover.findViewById(android.R.id.content)).getChildAt(0)
                instanceof NativeStartupCover);
        // The rest of the lifecycle runs and one second of main-looper time passes, after which
        // the cover is expected gone.
        ClientNativeActivity activity = controller.start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String assets = new File(DistributionRuntime.releaseRoot(app, "r1"), "assets").getAbsolutePath();
        assertEquals(assets, ShadowClientNativeActivity.contentRoot());
        assertEquals(assets, activity.getDownloadedContentRoot());
        assertFalse(cover.isShowing());
        assertFalse(DistributionRuntime.pending(app).exists());
        // The leftovers are removed in the background, so this polls up to 100 times 50 ms, five
        // seconds in all.
        for (int wait = 0; wait < 100 && (chunk.exists() || stale.exists()); wait++) Thread.sleep(50);
        assertFalse(chunk.exists());
        assertFalse(new File(DistributionRuntime.releases(app), "r0").exists());
        // The installed release's own files stay while the stale ones go.
        assertTrue(new File(assets, "packs.json").exists());
    }

    @Test
    public void contentBelowTheSupportedSequenceRelaunchesTheBootstrap() throws Exception {
        // Sequence 1064 is refused here, while 1065 is the sequence used for every release the
        // game accepts in these tests.
        install(temp, "r0", 1064);
        Robolectric.buildActivity(ClientNativeActivity.class, new Intent(app, ClientNativeActivity.class)).create();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BootstrapActivity.class.getName(), started.getComponent().getClassName());
        // The bootstrap is started in a new task and the game's process is killed.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Neither the game-process file nor a cover dialog is created, so the game never started
        // on this content.
        assertFalse(new File(DistributionRuntime.root(app), "game-process.json").exists());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
