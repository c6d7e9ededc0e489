/*
 * Drives the game activity's radio through requestNativeApplicationAction and checks both what it
 * reports and what it plays. Each test writes byte streams into a StubServer folder and sends
 * actions: 5 plays a newline-separated URL list, 6 stops, 7 sets the volume, and 8 turns
 * background play on or off. Two outputs are then compared: the "nativeRadioState" calls recorded
 * by the shadow activity, and the bytes Robolectric's ShadowAudioTrack passes to the audio
 * listener, collected per track. Helpers poll these outputs while advancing the main looper. They
 * also build synthetic MP3 and ADTS frames whose payloads hold no 0xff byte, so only the headers
 * the test places can look like sync words.
 */
package org.dalsatra.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioTrack;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.dalsatra.client.stubs.ReleasePublisher;
import org.dalsatra.client.stubs.ShadowClientNativeActivity;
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
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Radio (RadioPlayer) driven as the engine drives it: ClientNativeActivity actions 5-8. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    // MPEG-1 Layer III 128 kbit/s 44100 Hz joint stereo: 417-byte frames.
    private static final int[] MP3_44K = {0xff, 0xfb, 0x90, 0x44};
    // MPEG-2.5 Layer III 56 kbit/s 8000 Hz mono: 504-byte frames.
    private static final int[] MP3_8K = {0xff, 0xe3, 0x78, 0xc0};

    @Rule public final TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in the order tracks first received data, so the last key is always the newest track. It
     * is synchronized because the polling loop reads it while audio keeps arriving.
     */
    private final Map<AudioTrack, ByteArrayOutputStream> written =
            Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Appends every written buffer to its track's stream, so a test can compare the whole played
     * byte sequence instead of single writes.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, data, format) ->
            written.computeIfAbsent(track, t -> new ByteArrayOutputStream()).writeBytes(data);
    private StubServer server;
    private ActivityController<ClientNativeActivity> game;

    /** A verified active release through the app's own updater, then the game as Android starts it. */
    @Before
    public void startGame() throws Exception {
        server = StubServer.start(temp.newFolder("server"));
        new ReleasePublisher(server.root()).publish(
                ReleasePublisher.sampleContent(temp.newFolder("content"), 8192, 3), "r1", 1065);
        // Android's part: 2^20 free blocks, about 4 GiB, at the runtime root, so the updater's
        // free-space check passes.
        ShadowStatFs.registerStats(DistributionRuntime.root(app), 1 << 20, 1 << 20, 1 << 20);
        // The real updater installs the published release before the activity starts, so the game
        // opens on verified content. The listener ignores every callback; setup only needs the run
        // to finish.
        new DistributionUpdater(app, new DistributionUpdater.Listener() {
            @Override public void progress(String s, long d, long t, long b, double v) { }
            @Override public void ready(String release) { }
            @Override public void failed(String code, long needed) { }
        }).run();
        // Both the audio listener and clearCalls come after setup, so states() and written hold
        // only what the test itself triggers, not startup calls.
        game = Robolectric.buildActivity(ClientNativeActivity.class).setup();
        ShadowAudioTrack.addAudioDataListener(audio);
        ShadowClientNativeActivity.clearCalls();
    }

    @After
    public void stopAll() {
        // Stops any stream, then sets volume 1 and background play on, so every test starts from
        // the same radio settings. The static audio listener is removed so that later tests do not
        // record into this instance's map.
        action(6, null);
        action(7, "1");
        action(8, "1");
        ShadowAudioTrack.removeAudioDataListener(audio);
        server.close();
    }

    @Test
    public void mp3AndAacStreamsAreDecodedAndPlayedOnATrack() throws Exception {
        // 300 frames of 417 bytes, 125,100 bytes in all.
        byte[] mp3 = repeat(300, frame(417, MP3_44K));
        // ADTS AAC LC 48000 Hz mono, 400-byte frames with a 7-byte header.
        int[] header = adts(3, 1, 400, false, 1);
        byte[] aac = repeat(160, frame(400, header));
        serve("a.mp3", mp3);
        serve("b.aac", aac);

        AudioTrack track = play("https://localhost/a.mp3", mp3.length);
        // The first two reports must be "1 0" and then "3 0", the state play() waits for.
        assertEquals(asList("1 0", "3 0"), states().subList(0, 2));
        // MP3 reaches the track byte for byte, frame headers included.
        assertArrayEquals(mp3, bytes(track));
        assertEquals(44100, track.getSampleRate());
        assertEquals(2, track.getChannelCount());

        ShadowClientNativeActivity.clearCalls();
        // 160 frames × (400 − 7) payload bytes = 62,880 bytes, the amount expected once every ADTS
        // header is stripped.
        track = play("https://localhost/b.aac", 160 * 393);
        assertEquals(asList("1 0", "3 0"), states().subList(0, 2));
        // AAC reaches the track with each 7-byte header removed.
        assertArrayEquals(payloads(aac, 400, 7), bytes(track));
        assertEquals(48000, track.getSampleRate());
        assertEquals(1, track.getChannelCount());
    }

    @Test
    public void urlListIsRotatedAndGivenUpAfterTwoTriesPerUrl() throws Exception {
        serve("page.html", "<html><body>Not a stream</body></html>".getBytes("UTF-8"));
        // Neither entry is fetched, since streamRequests stays empty. The http and ftp URLs are
        // refused without a request, and the list ends at once in "5 1".
        action(5, "http://localhost/page.html\nftp://localhost/a.mp3");
        assertEquals(asList("5 1"), states());
        assertTrue(streamRequests().isEmpty());

        ShadowClientNativeActivity.clearCalls();
        // Only the two https entries are requested. The order missing, page, missing, page shows
        // the list is walked in rotation, each URL tried twice, before "5 2". The http entry is
        // never requested.
        action(5, "https://localhost/missing.mp3\nhttp://localhost/page.html\nhttps://localhost/page.html");
        until(() -> states().contains("5 2"));
        assertEquals(asList("GET localhost /missing.mp3 -", "GET localhost /page.html -",
                "GET localhost /missing.mp3 -", "GET localhost /page.html -"), streamRequests());
        List<String> states = states();
        assertEquals("1 0", states.get(0));
        // A "4 0" report appears between tries.
        assertTrue(states.contains("4 0"));
        assertEquals("5 2", states.get(states.size() - 1));
    }

    @Test
    public void hostPauseVolumeAndStop() throws Exception {
        serve("live.mp3", repeat(400, frame(504, MP3_8K)));
        // Throttled so the 400 × 504 = 201,600-byte stream is still being served while the host is
        // paused and resumed.
        server.throttle(16_000);
        // Background play is off for the first half of the test.
        action(8, "0");
        AudioTrack first = play("https://localhost/live.mp3", 0);
        // The volume is clamped: 3 becomes 1, −0.5 becomes 0, and 0.25 is kept as is.
        action(7, "3");
        assertEquals(1f, volume(first), 0f);
        action(7, "-0.5");
        assertEquals(0f, volume(first), 0f);
        action(7, "0.25");
        assertEquals(0.25f, volume(first), 0f);

        // Without background play, pausing the host ends the stream and resuming starts it again.
        game.pause();
        until(() -> first.getState() == AudioTrack.STATE_UNINITIALIZED);
        ShadowClientNativeActivity.clearCalls();
        written.clear();
        game.resume();
        // A null URL waits for the stream the resume restarted instead of sending action 5. The
        // new track must be a different object, start with "1 0" and "3 0", keep volume 0.25, and
        // come from a second server request.
        AudioTrack second = play(null, 0);
        assertNotSame(first, second);
        assertEquals(asList("1 0", "3 0"), states());
        assertEquals(0.25f, volume(second), 0f);
        assertEquals(2, streamRequests().size());

        // With background play, the stream outlives the pause.
        action(8, "1");
        game.pause();
        // Real sleep plus looper time give the radio a chance to react to the pause. The track
        // still being initialized and no third request prove it did not.
        Thread.sleep(300);
        idle(300);
        game.resume();
        assertEquals(AudioTrack.STATE_INITIALIZED, second.getState());
        assertEquals(2, streamRequests().size());

        action(6, null);
        until(() -> second.getState() == AudioTrack.STATE_UNINITIALIZED);
        List<String> states = states();
        // A stop ends with "0 0" as the last report.
        assertEquals("0 0", states.get(states.size() - 1));
    }

    @Test
    public void framesAreFoundByTheirHeaders() throws Exception {
        // MPEG-2 Layer III 64 kbit/s 22050 Hz mono with CRC: 208 bytes, 209 with padding.
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        ByteArrayOutputStream mp3Frames = new ByteArrayOutputStream();
        // The noise opens with the MP3_44K header bytes but holds no later 0xff. So the 417-byte
        // frame that header claims has no sync after it, and the expected output shows none of
        // these 1200 bytes reach the track.
        byte[] noise = noise(1200, 0xff, 0xfb, 0x90, 0x44);
        mp3.writeBytes(noise);
        for (int i = 0; i < 60; i++) {
            // Every third frame sets the padding bit (0x82 instead of 0x80) and is one byte
            // longer, so frame lengths run 209, 208, 208, 209, …
            byte[] frame = i % 3 == 0 ? frame(209, 0xff, 0xf2, 0x82, 0xc0) : frame(208, 0xff, 0xf2, 0x80, 0xc0);
            mp3.writeBytes(frame);
            mp3Frames.writeBytes(frame);
            // A second run of noise after the 30th frame checks that the search for frames starts
            // again in mid-stream.
            if (i == 29) mp3.writeBytes(noise);
        }
        serve("f.mp3", mp3.toByteArray());
        AudioTrack track = ended("https://localhost/f.mp3");
        assertArrayEquals(mp3Frames.toByteArray(), bytes(track));
        assertEquals(22050, track.getSampleRate());
        assertEquals(1, track.getChannelCount());

        // ADTS with CRC (9-byte header), 44100 Hz stereo; a frame of two raw blocks gives no output.
        byte[] single = frame(300, adts(4, 2, 300, true, 1));
        ByteArrayOutputStream aac = new ByteArrayOutputStream();
        // The noise starts with bytes shaped like an ADTS header, followed by no sync.
        aac.writeBytes(noise(900, 0xff, 0xf1, 0x50, 0x80, 0x32, 0x1f, 0xfc));
        aac.writeBytes(repeat(10, single));
        // blocks = 2 writes 1 into the header's raw-block bits. The expected output below leaves
        // this frame out entirely.
        aac.writeBytes(frame(300, adts(4, 2, 300, true, 2)));
        aac.writeBytes(repeat(10, single));
        serve("f.aac", aac.toByteArray());
        track = ended("https://localhost/f.aac");
        // Twenty single-block frames, each giving 300 − 9 = 291 payload bytes.
        assertArrayEquals(payloads(repeat(20, single), 300, 9), bytes(track));
        assertEquals(44100, track.getSampleRate());
        assertEquals(2, track.getChannelCount());

        // More than 128 KiB scanned without a frame is a format error; 128 KiB is not yet.
        serve("g1.mp3", noise(128 * 1024 + 9));
        serve("g2.mp3", noise(128 * 1024 + 10));
        for (String name : new String[] {"g1.mp3", "g2.mp3"}) {
            ShadowClientNativeActivity.clearCalls();
            action(5, "https://localhost/" + name);
            // Waits for whichever final "5 " report comes first.
            until(() -> states().stream().anyMatch(s -> s.startsWith("5 ")));
            List<String> states = states();
            assertEquals(name.equals("g1.mp3") ? "5 1" : "5 2", states.get(states.size() - 1));
        }
    }

    /** Plays url (null: what is already started) until PLAYING and at least `bytes` reached one track. */
    private AudioTrack play(String url, int bytes) throws Exception {
        // A null URL keeps the recorded audio, so bytes already written count toward the target.
        if (url != null) {
            written.clear();
            action(5, url);
        }
        // A target of 0 is met by any written data, once a track exists and "3 0" has been
        // reported.
        until(() -> states().contains("3 0") && !written.isEmpty() && bytes(last()).length >= bytes);
        return last();
    }

    /** Plays a short stream until its end is reported (RECONNECTING), then stops; returns its track. */
    private AudioTrack ended(String url) throws Exception {
        written.clear();
        ShadowClientNativeActivity.clearCalls();
        action(5, url);
        // "4 0" marks the end of a finite file. Stopping right away keeps the retry from replaying
        // it before the newest track is returned.
        until(() -> states().contains("4 0"));
        action(6, null);
        return last();
    }

    private void action(int action, String value) {
        // Every action must be accepted; a false return fails the test.
        assertTrue(game.get().requestNativeApplicationAction(action, value));
    }

    private void serve(String name, byte[] data) throws Exception {
        File file = new File(server.root(), "localhost/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private List<String> streamRequests() {
        List<String> requests = new ArrayList<>(server.requests());
        // Keeps only requests to host localhost, dropping the updater's requests to other hosts
        // during setup. Entries read "GET host path range".
        requests.removeIf(request -> !request.contains(" localhost "));
        return requests;
    }

    private AudioTrack last() {
        synchronized (written) {
            // A synchronized map's key set must be iterated under the map's lock. The copy gives
            // index access to the newest key. An empty map would make the index −1 and throw, so
            // callers first wait for data.
            return new ArrayList<>(written.keySet()).get(written.size() - 1);
        }
    }

    private byte[] bytes(AudioTrack track) {
        return written.get(track).toByteArray();
    }

    private static float volume(AudioTrack track) {
        // Read by reflection from the AudioTrack field that stores the left-channel volume.
        return ReflectionHelpers.getField(track, "mLeftVolume");
    }

    private static List<String> states() {
        List<String> states = new ArrayList<>();
        for (String call : ShadowClientNativeActivity.calls()) {
            // 17 is the length of "nativeRadioState " with its space, so "nativeRadioState 3 0"
            // becomes "3 0".
            if (call.startsWith("nativeRadioState ")) states.add(call.substring(17));
        }
        return states;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper alongside real time until the condition holds (at most 20 s). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // 20 s of real time. Each pass sleeps 10 ms of real time and moves the looper 50 ms, so
        // posted callbacks run while background work goes on.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle(50);
        }
    }

    /** ADTS header of an AAC LC frame; with CRC it is 9 bytes long. */
    private static int[] adts(int rateIndex, int channels, int length, boolean crc, int blocks) {
        // Byte 1 clears the protection-absent bit when a CRC follows. Byte 2 carries the LC
        // profile bits and the rate index shifted left by 2. Byte 3 puts the channels beside the
        // top bits of the 13-bit length, and bytes 4–5 hold the rest of it. Byte 6 stores blocks −
        // 1 in its low bits. For example, adts(3, 1, 400, false, 1) gives ff f1 4c 40 32 1f fc.
        int[] header = {0xff, crc ? 0xf0 : 0xf1, 0x40 | rateIndex << 2, channels << 6 | length >> 11,
                (length >> 3) & 0xff, (length & 7) << 5 | 0x1f, 0xfc | (blocks - 1), 0, 0};
        // With a CRC, two zero bytes follow the 7-byte header.
        return java.util.Arrays.copyOf(header, crc ? 9 : 7);
    }

    /** One frame: the header, then a payload that never holds 0xff. */
    private static byte[] frame(int length, int... header) {
        byte[] frame = new byte[length];
        // Payload bytes are i % 251, so they stay between 0 and 250 and never reach 0xff.
        for (int i = 0; i < length; i++) frame[i] = (byte) (i < header.length ? header[i] : i % 251);
        return frame;
    }

    /** Garbage without 0xff bytes, starting with the given (false) header. */
    private static byte[] noise(int length, int... start) {
        byte[] noise = frame(length, start);
        // i * 7919 % 241 stays between 0 and 240, so no 0xff appears after the start bytes.
        for (int i = start.length; i < length; i++) noise[i] = (byte) (i * 7919 % 241);
        return noise;
    }

    private static byte[] repeat(int count, byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) out.writeBytes(frame);
        return out.toByteArray();
    }

    private static byte[] payloads(byte[] stream, int length, int header) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Assumes the stream is a whole number of equal frames. With length 400 and header 7, each
        // frame adds bytes 7 to 399, which is 393 bytes.
        for (int at = 0; at < stream.length; at += length) out.write(stream, at + header, length - header);
        return out.toByteArray();
    }
}
