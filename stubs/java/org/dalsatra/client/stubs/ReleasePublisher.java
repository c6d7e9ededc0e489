package org.dalsatra.client.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the release publishing pipeline: splits a folder of content files into chunks
 * named by their SHA-256 and writes the channel manifest, signed with SHA256withRSA by the private
 * half of the key whose public half is src/main/assets/bootstrap/public.der, into the folders the
 * stand-in server serves (download.example/channels/play-production.json, download.example/chunks/).
 */
public final class ReleasePublisher {
    public static final String APPLICATION = "org.dalsatra.client";

    private final File serverRoot;
    private int chunkSize = 64 * 1024;
    private int minimumBootstrap = 1;
    private PrivateKey key;
    private JSONObject app;

    /** Writes into serverRoot/download.example/{channels/play-production.json, chunks/<sha256>}. */
    public ReleasePublisher(File serverRoot) {
        this.serverRoot = serverRoot;
    }

    public ReleasePublisher chunkSize(int bytes) {
        chunkSize = bytes;
        return this;
    }

    public ReleasePublisher minimumBootstrap(int build) {
        minimumBootstrap = build;
        return this;
    }

    /** Signs with another key, for integrity-failure tests. */
    public ReleasePublisher signWith(PrivateKey key) {
        this.key = key;
        return this;
    }

    /** Adds the "app" entry from this APK file, copied to serverRoot/files.example/apps/<file name>. */
    public ReleasePublisher app(File apk, int versionCode, String versionName) {
        File apps = new File(serverRoot, "files.example/apps");
        apps.mkdirs();
        try {
            Files.copy(apk.toPath(), new File(apps, apk.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            byte[] bytes = Files.readAllBytes(apk.toPath());
            app = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("url", "https://files.example/apps/" + apk.getName())
                .put("sha256", sha(bytes, bytes.length)).put("size", bytes.length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Publishes the folder's files (paths relative to it); returns the envelope bytes. */
    public byte[] publish(File content, String release, long sequence) throws Exception {
        File origin = new File(serverRoot, "download.example");
        File chunks = new File(origin, "chunks");
        chunks.mkdirs();
        List<Path> paths = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(content.toPath())) {
            walk.filter(Files::isRegularFile).sorted().forEach(paths::add);
        }
        JSONArray files = new JSONArray();
        long total = 0;
        for (Path path : paths) {
            byte[] bytes = Files.readAllBytes(path);
            JSONArray parts = new JSONArray();
            for (int offset = 0; offset < bytes.length; offset += chunkSize) {
                int size = Math.min(chunkSize, bytes.length - offset);
                byte[] part = new byte[size];
                System.arraycopy(bytes, offset, part, 0, size);
                String hash = sha(part, size);
                Files.write(new File(chunks, hash).toPath(), part);
                parts.put(new JSONObject().put("sha256", hash).put("size", size));
            }
            files.put(new JSONObject()
                    .put("path", content.toPath().relativize(path).toString().replace(File.separatorChar, '/'))
                    .put("size", bytes.length).put("sha256", sha(bytes, bytes.length)).put("chunks", parts));
            total += bytes.length;
        }
        JSONObject payload = new JSONObject().put("schema", 1).put("channel", "play-production")
                .put("minimumBootstrap", minimumBootstrap).put("abi", "arm64-v8a")
                .put("application", APPLICATION).put("release", release).put("sequence", sequence)
                .put("totalBytes", total).put("files", files).put("nativeLibraries", new JSONArray());
        if (app != null) payload.put("app", app);
        byte[] payloadBytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key != null ? key : KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Files.readAllBytes(new File(System.getProperty("stubs.privateKey",
                        "stubs/keys/release-private.pk8")).toPath()))));
        signer.update(payloadBytes);
        byte[] envelope = new JSONObject()
                .put("payload", Base64.getEncoder().encodeToString(payloadBytes))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()))
                .toString().getBytes(StandardCharsets.UTF_8);
        File channels = new File(origin, "channels");
        channels.mkdirs();
        Files.write(new File(channels, "play-production.json").toPath(), envelope);
        return envelope;
    }

    /**
     * Writes a valid sample content folder (assets/portable.m2pack, assets/packs.json,
     * assets/PORTABLE_PACKAGE_MANIFEST.txt, assets/pack/base, assets/pack/world), about `bytes`
     * in total, deterministic from seed.
     */
    public static File sampleContent(File folder, long bytes, int seed) throws IOException {
        Random random = new Random(seed);
        File assets = new File(folder, "assets");
        new File(assets, "pack").mkdirs();
        String[] names = {"portable.m2pack", "pack/base", "pack/world"};
        long[] sizes = {bytes * 5 / 10, bytes * 2 / 10, bytes * 3 / 10};
        StringBuilder listing = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            byte[] data = new byte[(int) Math.max(1, sizes[i] - 512)];
            random.nextBytes(data);
            Files.write(new File(assets, names[i]).toPath(), data);
            listing.append(String.format(Locale.ROOT, "%s %d\n", names[i], data.length));
        }
        Files.write(new File(assets, "packs.json").toPath(), ("{\"seed\":" + seed
                + ",\"packs\":[\"base\",\"world\"]}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(assets, "PORTABLE_PACKAGE_MANIFEST.txt").toPath(),
                listing.toString().getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    private static String sha(byte[] data, int length) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(data, 0, length);
        StringBuilder out = new StringBuilder();
        for (byte item : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    /** Command line: serverRoot contentFolder release sequence [chunkSize]; a missing content folder gets sample content. */
    public static void main(String[] args) throws Exception {
        File content = new File(args[1]);
        if (!content.exists()) sampleContent(content, 4L * 1024 * 1024, 1);
        ReleasePublisher publisher = new ReleasePublisher(new File(args[0]));
        if (args.length > 4) publisher.chunkSize(Integer.parseInt(args[4]));
        publisher.publish(content, args[2], Long.parseLong(args[3]));
        System.out.println("Published release " + args[2] + " (sequence " + args[3] + ") from " + content);
    }
}
