/*
 * Calls ClientNativeActivity.secureHttpGet against a StubServer that serves one 15-byte JSON file
 * under a fixed host. A good call returns a four-byte status and then the body. URLs, limits and
 * responses the method refuses return null, and the recorded requests show which calls reached the
 * network.
 */
package org.dalsatra.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.dalsatra.client.stubs.StubServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureHttpGetTest {
    private static final String URL = "https://crash.example/v1/config.json";
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private StubServer serve() throws Exception {
        StubServer server = StubServer.start(temp.newFolder("server"));
        // The stub maps the URL host to a folder, so URL resolves to this file.
        File file = new File(server.root(), "crash.example/v1/config.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "{\"upload\":true}".getBytes(UTF_8));
        return server;
    }

    @Test
    public void returnsTheStatusThenTheBody() throws Exception {
        try (StubServer server = serve()) {
            byte[] answer = ClientNativeActivity.secureHttpGet(URL, "engine/1", 500, 30_000, 15);
            assertArrayEquals("\0\0\0\u00c8{\"upload\":true}".getBytes(ISO_8859_1), answer);
            assertEquals(List.of("GET crash.example /v1/config.json -"), server.requests());
        }
    }

    @Test
    public void returnsNullForUnsafeUrlsRedirectsFailuresOversizeAndBadLimits() throws Exception {
        try (StubServer server = serve()) {
            String[] urls = {"http://crash.example/v1/config.json", "https://user@crash.example/v1/config.json",
                URL + "#top", "https://crash.example/v1", "https://crash.example/v1/missing.json"};
            // The http, user-info and fragment URLs are refused before any request. The request
            // log below shows only /v1 and missing.json from this loop.
            for (String url : urls) assertNull(url, ClientNativeActivity.secureHttpGet(url, "engine/1", 2000, 5000, 1024));
            // Each row changes one number from a call that succeeds. 14 is one byte short of the
            // 15-byte body. 499, 10_001, a second value of 1999 against 2000, 30_001, 0 and 65,537
            // probe edges next to the accepted 500, 2000, 5000, 30_000, 15 and 1024.
            int[][] limits = {{2000, 5000, 14}, {499, 5000, 1024}, {10_001, 20_000, 1024}, {2000, 1999, 1024},
                {2000, 30_001, 1024}, {2000, 5000, 0}, {2000, 5000, 64 * 1024 + 1}};
            for (int[] limit : limits) {
                assertNull(ClientNativeActivity.secureHttpGet(URL, "engine/1", limit[0], limit[1], limit[2]));
            }
            // Only the redirect (not followed), the missing file and the oversized body reached the server.
            assertEquals(List.of("GET crash.example /v1 -", "GET crash.example /v1/missing.json -",
                "GET crash.example /v1/config.json -"), server.requests());
        }
    }
}
