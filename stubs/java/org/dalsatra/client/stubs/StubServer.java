package org.dalsatra.client.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the HTTPS servers the app names: the update origin https://download.example,
 * the app file host https://files.example/apps/, the crash endpoint https://crash.example/v1/report
 * and radio streams on https://localhost. Serves root/<host>/<path> with Range support (a folder
 * asked for without its trailing slash is redirected there) and stores posted crash reports (400
 * if not JSON, 413 over 512 KiB, 403 without the accepted X-Crash-Key, 500 if storing fails);
 * binds System.getProperty("stubs.address", "127.0.0.1"):443 with the keystore of
 * -Dstubs.keystore (password "changeit").
 */
public final class StubServer implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File root;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> requests = new ArrayList<>();
    private final AtomicInteger reportCount = new AtomicInteger();
    private volatile long throttle;
    private volatile String reportKey = "CRASH_KEY_PLACEHOLDER";

    private StubServer(File root) throws IOException {
        this.root = root;
        try {
            char[] password = "changeit".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
                store.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(
                    System.getProperty("stubs.address", "127.0.0.1"), 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS setup", e);
        }
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves root/<host>/<path>; binds stubs.address:443 with the keystore of -Dstubs.keystore. */
    public static StubServer start(File root) throws IOException {
        return new StubServer(root);
    }

    public File root() {
        return root;
    }

    /** Each request as one line "METHOD host path range" (range is the Range header or "-"), in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Throttles every response body to about this many bytes per second (0 = unlimited). */
    public void throttle(long bytesPerSecond) {
        throttle = bytesPerSecond;
    }

    /** The X-Crash-Key the crash endpoint accepts (first the app's built-in one); others get 403. */
    public void reportKey(String key) {
        reportKey = key;
    }

    /** Posted crash reports are stored as files here. */
    public File reports() {
        return new File(new File(root, "crash.example"), "reports");
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            String method = exchange.getRequestMethod();
            synchronized (requests) {
                requests.add(method + " " + host + " " + path + " " + (range == null ? "-" : range));
            }
            if (method.equals("POST") && host.equals("crash.example") && path.equals("/v1/report")) {
                report(exchange);
                return;
            }
            File file = new File(new File(root, host), path).getCanonicalFile();
            if (method.equals("GET") && file.isDirectory() && !path.endsWith("/")) {
                exchange.getResponseHeaders().set("Location", path + "/");
                exchange.sendResponseHeaders(301, -1);
                return;
            }
            if (!method.equals("GET") || host.isEmpty() || path.contains("..")
                    || !file.getPath().startsWith(new File(root, host).getCanonicalPath() + File.separator)
                    || !file.isFile()) {
                exchange.sendResponseHeaders(method.equals("GET") ? 404 : 405, -1);
                return;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            int status = 200;
            Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
            if (matcher != null && matcher.matches()) {
                start = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) end = Math.min(end, Long.parseLong(matcher.group(2)));
                if (start >= length || start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + end + "/" + length);
            }
            exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            long count = end - start + 1;
            exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
            try (RandomAccessFile input = new RandomAccessFile(file, "r");
                    OutputStream output = exchange.getResponseBody()) {
                input.seek(start);
                byte[] buffer = new byte[8192];
                while (count > 0) {
                    long rate = throttle;
                    int size = (int) Math.min(count, rate > 0 ? Math.max(1, Math.min(buffer.length, rate / 20)) : buffer.length);
                    int read = input.read(buffer, 0, size);
                    if (read < 0) break;
                    output.write(buffer, 0, read);
                    output.flush();
                    count -= read;
                    if (rate > 0) Thread.sleep(Math.max(1, read * 1000L / rate));
                }
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
            }
        } catch (IOException clientGone) {
            // The client disconnected (pause, stop); nothing to answer.
        }
    }

    private void report(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int refused = body.length > 512 * 1024 ? 413
                : reportKey.equals(exchange.getRequestHeaders().getFirst("X-Crash-Key")) ? 0 : 403;
        if (refused != 0) {
            exchange.sendResponseHeaders(refused, -1);
            return;
        }
        boolean json;
        try {
            JSONTokener tokener = new JSONTokener(new String(body, StandardCharsets.UTF_8));
            Object value = tokener.nextValue();
            json = (value instanceof JSONObject || value instanceof JSONArray) && !tokener.more();
        } catch (Exception invalid) {
            json = false;
        }
        if (!json) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        File folder = reports();
        folder.mkdirs();
        File target;
        try {
            do {
                target = new File(folder, String.format(Locale.ROOT, "report-%04d.json",
                        reportCount.incrementAndGet()));
            } while (!target.createNewFile());
            Files.write(target.toPath(), body);
        } catch (IOException storageFailed) {
            exchange.sendResponseHeaders(500, -1);
            return;
        }
        exchange.sendResponseHeaders(201, -1);
    }

    private static String type(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".aac")) return "audio/aac";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    /** Runs as its own process: args[0] = root folder. */
    public static void main(String[] args) throws Exception {
        StubServer server = start(new File(args[0]));
        System.out.println("Stand-in server on https://" + System.getProperty("stubs.address", "127.0.0.1")
                + ":443 serving " + server.root().getAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        Thread.currentThread().join();
    }
}
