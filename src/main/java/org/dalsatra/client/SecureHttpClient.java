/*
 * get checks the timeout and cap ranges and the URL form, opens the connection, hands the exchange
 * to read, and always disconnects, turning any exception into null. read runs the request under
 * one deadline taken from the read timeout. Before connecting and before every body read, it
 * resets the socket read timeout to the time left. It rejects non-2xx status codes and bodies over
 * the cap by throwing, and get turns that into null.
 */
package org.dalsatra.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Minimal HTTPS GET helper.
 *
 * Only https:// URLs without user info or fragment are accepted, redirects
 * are not followed, and the whole exchange is bounded by a deadline and a
 * size cap. On success the result is the 4-byte big-endian status code
 * followed by the response body; on any failure null is returned.
 */
final class SecureHttpClient {
    private SecureHttpClient() {}

    static byte[] get(final String url, final String userAgent,
            final int connectTimeoutMs, final int readTimeoutMs, final int capBytes) {
        // Accepted ranges: connect timeout 500–10,000 ms, read timeout from the connect timeout up
        // to 30,000 ms, and cap 1–65,536 bytes.
        if (connectTimeoutMs < 500 || connectTimeoutMs > 10_000
                || readTimeoutMs < connectTimeoutMs || readTimeoutMs > 30_000
                || capBytes < 1 || capBytes > 64 * 1_024)
            return null;
        HttpsURLConnection connection = null;
        try {
            final URL parsed = new URL(url);
            if (!"https".equals(parsed.getProtocol()) || parsed.getHost().isEmpty()
                    || parsed.getUserInfo() != null || parsed.getRef() != null)
                return null;
            connection = (HttpsURLConnection) parsed.openConnection();
            return read(connection, userAgent, connectTimeoutMs, readTimeoutMs, capBytes);
        } catch (final IOException | RuntimeException ignored) {
            // Any failure yields null.
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    static byte[] read(final HttpsURLConnection connection, final String userAgent,
            final int connectTimeoutMs, final int readTimeoutMs,
            final int capBytes) throws IOException {
        // The deadline starts before connecting, so connection setup, headers and body all use the
        // same read budget.
        final long deadline = System.nanoTime() + readTimeoutMs * 1_000_000L;
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", userAgent);
        // Requesting no compression keeps the cap in terms of the body bytes actually received.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(remaining(deadline));
        connection.connect();
        connection.setReadTimeout(remaining(deadline));
        final int status = connection.getResponseCode();
        // An unknown length reads as -1 and passes this check. The read loop then enforces the
        // cap.
        if (status < 200 || status >= 300
                || connection.getContentLengthLong() > capBytes)
            throw new IOException("Rejected HTTPS response");
        final ByteArrayOutputStream out = new ByteArrayOutputStream(capBytes + 4);
        // Prefix the body with the status code as 4 big-endian bytes.
        for (int shift = 24; shift >= 0; shift -= 8)
            out.write(status >>> shift);
        try (final InputStream input = connection.getInputStream()) {
            // The chunk and each request ask for at most one byte beyond the cap. With cap 100 and
            // 100 bytes read, the next read asks for 1 byte, and any data pushes the total to 101,
            // which throws.
            final byte[] chunk = new byte[Math.min(1_024, capBytes + 1)];
            int total = 0;
            for (;;) {
                connection.setReadTimeout(remaining(deadline));
                final int readable = input.read(chunk, 0, Math.min(chunk.length, capBytes - total + 1));
                if (readable < 0)
                    break;
                total += readable;
                if (total > capBytes)
                    throw new IOException("HTTPS response too large");
                out.write(chunk, 0, readable);
            }
        }
        // A body that finished arriving after the deadline is still rejected.
        remaining(deadline);
        return out.toByteArray();
    }

    private static int remaining(final long deadline) throws IOException {
        // This rounds up, so any positive time left gives at least 1 ms. For example, 1 ns left
        // gives (1 + 999,999) / 1,000,000 = 1. A read timeout of 0 would mean waiting forever.
        final long milliseconds = (deadline - System.nanoTime() + 999_999) / 1_000_000;
        if (milliseconds <= 0)
            throw new IOException("HTTPS deadline exceeded");
        return (int) Math.min(30_000, milliseconds);
    }
}
