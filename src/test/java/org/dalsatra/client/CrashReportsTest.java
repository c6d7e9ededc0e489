/*
 * Checks crash reporting in the game process. Exit records supplied through the shadowed
 * ActivityManager, and reports the engine records itself, become JSON files in the crash-reports
 * folder under no-backup storage; they are sent to the stub server and then deleted or kept
 * depending on its answer. Static state in CrashReports is reset by reflection to imitate a new
 * process, since exit records are collected when a process starts. Tombstone traces are built by
 * hand in protobuf wire format, so stripping and the handling of malformed input can be checked
 * byte for byte.
 */
package org.dalsatra.client;

import static android.app.ApplicationExitInfo.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.system.OsConstants;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.dalsatra.client.stubs.StubServer;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Report files are named "<timestamp>-<pid>.json", the names that report and trace look up.
     */
    private final File directory = new File(app.getNoBackupFilesDir(), "crash-reports");

    @Test
    public void exitRecordsAndEngineReportsAreKeptSentAndDiscarded() throws Exception {
        long now = System.currentTimeMillis();
        // This exit, 90 seconds before the first start, sits before the mark that start sets.
        exit(REASON_CRASH, 0, now - 90_000, 10, null);
        try (StubServer server = StubServer.start(temp.newFolder("server"))) {
            GameStartTest.install(temp, "r1065", 1065);
            ClientNativeActivity game = startGame();
            // The first run only sets the mark, so the exit before it is never reported.
            assertEquals(0, game.crashReportsPending());
            // The uncaught exception on this thread is what the Java crash for pid 11 later
            // carries as its trace, starting with the thread's name.
            Thread dying = new Thread(() -> { throw new IllegalStateException("bridge failed"); });
            dying.start();
            dying.join();
            now = System.currentTimeMillis();
            exit(REASON_CRASH, 0, now, 11, null);
            // Only the three crash exits count: SIGKILL and a user-requested exit are left out,
            // which is why the next start finds 3.
            exit(REASON_CRASH_NATIVE, 0, now + 1, 12, message(1, 3, 17, "maps", 16, message(1, 7, 2, message(1, 7, 5, "dump"))));
            exit(REASON_ANR, 0, now + 2, 13, "\"main\" waiting".getBytes(UTF_8));
            exit(REASON_SIGNALED, OsConstants.SIGKILL, now + 3, 14, null);
            exit(REASON_USER_REQUESTED, 0, now + 4, 15, null);
            game = startGame();
            assertEquals(3, game.crashReportsPending());
            assertTrue(trace(now + "-11", "java").startsWith("thread " + dying.getName() + "\njava.lang.IllegalStateException: bridge failed"));
            // Stripping drops field 17 and, inside the nested thread message, field 5, leaving
            // message(1, 3, 16, message(1, 7, 2, message(1, 7))).
            assertEquals(new String(message(1, 3, 16, message(1, 7, 2, message(1, 7))), UTF_8), trace(now + 1 + "-12", "tombstone"));
            assertEquals("\"main\" waiting", trace(now + 2 + "-13", "anr"));

            game.recordCrashAbort("script_abort", "Traceback".getBytes(UTF_8));
            // Two stalls recorded with false give a single pending report, so the count goes from
            // 4 to 5 and not to 6.
            game.recordCrashStall("stuck at 1".getBytes(UTF_8), false);
            game.recordCrashStall("stuck at 2".getBytes(UTF_8), false);
            assertEquals(5, game.crashReportsPending());
            assertEquals(Set.of("crash", "crash_native", "anr", "script_abort", "loading_stall"), reasons(directory));
            // Clearing the stall removes its report; the stall recorded next with true survives,
            // so loading_stall still reaches the server.
            game.clearCrashStall();
            assertEquals(4, game.crashReportsPending());
            game.recordCrashStall("stuck at 3".getBytes(UTF_8), true);

            game.sendCrashReports();
            awaitSend();
            assertEquals(0, game.crashReportsPending());
            assertEquals(Set.of("crash", "crash_native", "anr", "script_abort", "loading_stall"), reasons(server.reports()));

            // A null trace is accepted; the report is then dropped unsent with
            // discardCrashReports.
            game.recordCrashAbort("engine_abort", null);
            assertEquals(1, game.crashReportsPending());
            game.discardCrashReports();
            assertEquals(0, game.crashReportsPending());

            // With auto-send on, the next start sends by itself: 5 reports earlier plus this
            // SIGSEGV exit make 6 on the server.
            game.setCrashReportsAutoSend(true);
            exit(REASON_SIGNALED, OsConstants.SIGSEGV, now + 5, 16, null);
            game = startGame();
            awaitSend();
            assertTrue(game.crashReportsAutoSend());
            assertEquals(0, game.crashReportsPending());
            assertEquals(6, server.reports().list().length);
        }
    }

    @Test
    public void tombstonesLoseMemoryMapsLogsFdsAndThreadMemoryDumpsOrFailWhenMalformed() throws Exception {
        // Expected output: top-level fields 17, 18 and 19 are dropped, field 5 is dropped inside
        // the thread message and inside field 25's nested message, and fields 10 and 5 at the top
        // are kept unchanged.
        byte[] thread = message(1, 7, 2, "main", 5, "dump", 4, "frame");
        byte[] tombstone = message(1, 3, 5, 4242, 17, "maps", 16, message(1, 7, 5, "entry", 2, thread), 18, "log",
            19, "fds", 25, message(1, 8, 2, message(5, "guest dump", 1, 8)), 10, message(5, "signal"));
        assertArrayEquals(message(1, 3, 5, 4242, 16, message(1, 7, 5, "entry", 2, message(1, 7, 2, "main", 4, "frame")),
            25, message(1, 8, 2, message(1, 8)), 10, message(5, "signal")), CrashReports.stripTombstone(tombstone));
        // In order: a varint cut off after a continuation byte; a length of 5 with 1 byte left;
        // wire type 3; 64-bit and 32-bit values cut short; a varint longer than ten bytes; and a
        // length of 127 with no bytes, two messages deep.
        byte[][] malformed = {{0x08, (byte) 0x80}, {0x0a, 0x05, 'a'}, {0x0b}, {0x09, 1, 2, 3}, {0x0d, 1},
            {0x08, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1}, message(16, message(2, new byte[] {0x0a, 0x7f}))};
        for (byte[] input : malformed) assertThrows(IOException.class, () -> CrashReports.stripTombstone(input));
    }

    @Test
    public void fiveNewestReportsAreKept() throws Exception {
        newProcess();
        assertEquals(0, CrashReports.pendingCount(app));
        long now = System.currentTimeMillis();
        // Seven exits in all; only five are kept, so the two oldest, pids 1 and 2, are dropped.
        for (int pid = 1; pid <= 6; pid++) exit(REASON_CRASH, 0, now + pid, pid, null);
        // A native crash whose tombstone cannot be stripped is reported without a trace.
        exit(REASON_CRASH_NATIVE, 0, now + 7, 7, new byte[] {0x0b});
        newProcess();
        assertEquals(5, CrashReports.pendingCount(app));
        String[] names = directory.list();
        Arrays.sort(names);
        // Names share their digit count, so a lexicographic sort is a time sort and the oldest
        // kept is pid 3.
        assertEquals(now + 3 + "-3.json", names[0]);
        assertFalse(report(now + 7 + "-7").has("trace"));
    }

    @Test
    public void sendDeletesReportsAnswered2xx400403Or413AndKeepsTheRest() throws Exception {
        newProcess();
        try (StubServer server = StubServer.start(temp.newFolder("server"))) {
            // A plain file where the server's reports folder should be leaves the server unable to
            // store, giving the 500.
            assertTrue(server.reports().getParentFile().mkdirs() && server.reports().createNewFile());
            CrashReports.recordAbort(app, "engine_abort", null);
            send(1); // 500: the server cannot store it
            assertTrue(server.reports().delete());
            send(0); // 201
            // A truncated JSON file put straight into the folder is sent as is and refused with
            // 400.
            Files.write(new File(directory, "1-1.json").toPath(), "{\"schema\":".getBytes(UTF_8));
            send(0); // 400: not JSON
            // A 512 KiB trace makes a report too large for the server, giving 413.
            CrashReports.recordAbort(app, "engine_abort", new byte[512 * 1024]);
            send(0); // 413
            // Changing the server's key makes the client's requests answered with 403.
            server.reportKey("rotated");
            CrashReports.recordAbort(app, "engine_abort", null);
            send(0); // 403
        }
        // The server is closed here, so the send gets no answer and the report stays.
        CrashReports.recordAbort(app, "engine_abort", null);
        send(1); // no answer
    }

    private void send(int left) throws Exception {
        // Sending runs on a background thread; awaitSend joins it before the count is read.
        CrashReports.sendInBackground(app);
        awaitSend();
        assertEquals(left, CrashReports.pendingCount(app));
    }

    private ClientNativeActivity startGame() throws Exception {
        newProcess();
        return Robolectric.buildActivity(ClientNativeActivity.class).create().get();
    }

    /** Robolectric keeps one class loader for many tests; a new process starts with fresh statics. */
    private static void newProcess() throws Exception {
        // collected and recording are reset to false and stallName to null, as a new process would
        // start them.
        for (String name : new String[] {"collected", "recording", "stallName"}) {
            Field field = CrashReports.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("stallName") ? null : false);
        }
    }

    private void exit(int reason, int status, long timestamp, int pid, byte[] trace) {
        ApplicationExitInfoBuilder builder = ApplicationExitInfoBuilder.newBuilder().setReason(reason)
            .setStatus(status).setTimestamp(timestamp).setPid(pid).setProcessName(app.getPackageName() + ":game");
        if (trace != null) builder.setTraceInputStream(new ByteArrayInputStream(trace));
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(builder.build());
    }

    private JSONObject report(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(directory, name + ".json").toPath()), UTF_8));
    }

    private String trace(String name, String kind) throws Exception {
        JSONObject report = report(name);
        assertEquals(kind, report.getString("traceKind"));
        // The trace field holds the trace bytes Base64-encoded with default flags.
        return new String(Base64.decode(report.getString("trace"), 0), UTF_8);
    }

    private static Set<String> reasons(File folder) throws Exception {
        Set<String> reasons = new HashSet<>();
        for (File file : folder.listFiles()) {
            // Each report's exit.reasonName is gathered into a set, so two reports with the same
            // reason count once.
            reasons.add(new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8)).getJSONObject("exit").getString("reasonName"));
        }
        return reasons;
    }

    private static void awaitSend() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joins every live thread named crash-reports for up to 30 seconds each; with none
            // running it returns at once.
            if (thread.getName().equals("crash-reports")) thread.join(30_000);
        }
    }

    /** Protobuf wire format: field numbers each followed by an Integer (varint) or a String or byte[] (length-delimited). */
    private static byte[] message(Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int index = 0; index < fields.length; index += 2) {
            Object value = fields[index + 1];
            // A String or byte[] is written length-delimited (wire type 2); any other value is
            // cast to Integer and written as a varint (wire type 0).
            byte[] bytes = value instanceof String ? ((String) value).getBytes(UTF_8) : value instanceof byte[] ? (byte[]) value : null;
            // For field 17 with a string the tag is 17 << 3 | 2 = 138, written as the two bytes
            // 0x8A 0x01.
            varint(out, (Integer) fields[index] << 3 | (bytes == null ? 0 : 2));
            varint(out, bytes == null ? (Integer) value : bytes.length);
            if (bytes != null) out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, int value) {
        // Seven bits at a time, low bits first, with the high bit set on each byte but the last:
        // 300 becomes 0xAC 0x02.
        for (; value >= 0x80; value >>>= 7) out.write(value & 0x7f | 0x80);
        out.write(value);
    }
}
