/*
 * Parses and checks a signed distribution manifest. The envelope JSON holds a base64 payload and
 * signature, and the payload is verified with SHA256withRSA against a public key bundled in the
 * app assets before any of it is read. Then each field is validated: channel and identity, release
 * limits, the file list with its chunk sizes, and the native libraries. Accepted files go into
 * both the ordered files list and the byPath map. The content channel allows only content asset
 * paths, forbids native libraries and may carry an AppPackage. Static helpers check hash and path
 * formats, read streams up to a limit and compute SHA-256 hex digests of files.
 */
package org.dalsatra.client;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DistributionManifest {
	/**
	 * Only these two channel values pass the identity check in the constructor, and
	 * CONTENT_CHANNEL is the one treated as official.
	 */
	static final String LEGACY_CHANNEL = "production";
	static final String CONTENT_CHANNEL = "play-production";

	final JSONObject data;
	final String channel;
	final int minimumBuild;
	final String release;
	final long sequence;
	final long total;

	final List<JSONObject> files = new ArrayList<>();
	final Map<String, JSONObject> byPath = new HashMap<>();
	final byte[] envelope;
	final AppPackage app;

	/**
	 * Describes an announced app package, built only for the content channel when the payload has
	 * an "app" object; any field outside its allowed range makes the constructor throw
	 * SecurityException.
	 */
	static final class AppPackage {
		final int versionCode;
		final String versionName;
		final String url;
		final String sha256;
		final long size;

		AppPackage(JSONObject object) throws Exception {
			versionCode = object.getInt("versionCode");
			versionName = object.getString("versionName");
			url = object.getString("url");
			sha256 = object.getString("sha256");
			size = object.getLong("size");
			// Size must lie between 1 byte and 1 GiB, and the url must be the fixed apps prefix
			// followed by a single file name ending in .apk; since the name pattern excludes '/',
			// no extra path segments get through.
			if (versionCode < 1 ||
					!versionName.matches("[0-9A-Za-z._-]{1,32}") ||
					!DistributionManifest.hash(sha256) || size < 1 || size > 1024L * 1024 * 1024 ||
					"https://files.example".isEmpty() ||
					!url.startsWith("https://files.example/apps/") ||
					!url.substring("https://files.example/apps/".length()).matches("[A-Za-z0-9._-]{1,120}\\.apk"))
				throw new SecurityException("announced app");
		}
	}

	boolean own() {
		return channel.equals(CONTENT_CHANNEL);
	}

	DistributionManifest(Context context, byte[] envelope) throws Exception {
		// The 2 MiB cap is checked before parsing, so an oversized envelope never reaches the JSON
		// parser.
		if (envelope.length > 2 * 1024 * 1024) throw new SecurityException("manifest size");
		JSONObject top = new JSONObject(new String(envelope, "UTF-8"));
		byte[] payload = Base64.getDecoder().decode(top.getString("payload"));
		byte[] signature = Base64.getDecoder().decode(top.getString("signature"));
		byte[] publicKey;
		try (InputStream in = context.getAssets().open("bootstrap/public.der")) {
			// The key file is read with a 4096-byte limit, and anything longer throws IOException.
			publicKey = DistributionManifest.readBounded(in, 4096);
		}
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
		verifier.update(payload);
		// A mismatch throws before any field is assigned, so no part of the payload is used
		// unverified.
		if (!verifier.verify(signature)) throw new SecurityException("manifest signature");
		data = new JSONObject(new String(payload, "UTF-8"));
		channel = data.getString("channel");
		boolean official = CONTENT_CHANNEL.equals(channel);
		minimumBuild = data.getInt("minimumBootstrap");
		// The legacy channel must declare minimumBootstrap exactly 1, while the content channel
		// accepts any value of 1 or more.
		if (data.getInt("schema") != 1 || minimumBuild < 1 || (!official &&
				minimumBuild > 1) || !"arm64-v8a".equals(data.getString("abi")) ||
				!context.getPackageName().equals(data.getString("application")) ||
				(!official && !LEGACY_CHANNEL.equals(channel)))
			throw new SecurityException("manifest identity");
		app = official && data.has("app") ? new AppPackage(data.getJSONObject("app")) : null;
		release = data.getString("release");
		sequence = data.getLong("sequence");
		total = data.getLong("totalBytes");
		if (!release.matches("[a-zA-Z0-9_-]{1,80}") || sequence < 1 || total < 1 ||
				total > 20L * 1024 * 1024 * 1024) throw new SecurityException("manifest limits");
		JSONArray declaredFiles = data.getJSONArray("files");
		// The manifest must list between 5 and 2000 file entries.
		if (declaredFiles.length() < 5 || declaredFiles.length() > 2000)
			throw new SecurityException("manifest file count");
		long sum = 0;
		for (int i = 0; i < declaredFiles.length(); i++) {
			JSONObject file = declaredFiles.getJSONObject(i);
			String path = file.getString("path");
			// Checking byPath before the put rejects a duplicate path instead of silently
			// replacing the earlier entry.
			if (!safePath(path) || (official && !content(path)) ||
					byPath.containsKey(path) || !hash(file.getString("sha256")))
				throw new SecurityException("manifest file path");
			long size = file.getLong("size");
			// A zero-byte file is allowed, but it must then have no chunks, because every chunk is
			// at least 1 byte.
			if (size < 0 || size > total) throw new SecurityException("manifest file size");
			JSONArray blobs = file.getJSONArray("chunks");
			long blobBytes = 0;
			for (int j = 0; j < blobs.length(); j++) {
				JSONObject blob = blobs.getJSONObject(j);
				int blobSize = blob.getInt("size");
				if (!hash(blob.getString("sha256")) || blobSize < 1 ||
						blobSize > 32 * 1024 * 1024) throw new SecurityException("manifest chunk");
				blobBytes += blobSize;
			}
			// For example, chunks of 32 MiB and 8 MiB only fit a file whose size is exactly
			// 41943040 bytes.
			if (blobBytes != size) throw new SecurityException("manifest chunk total");
			sum += size;
			files.add(file);
			byPath.put(path, file);
		}
		// The sizes of all files must add up exactly to totalBytes.
		if (sum != total) throw new SecurityException("manifest total");
		JSONArray declaredLibraries = data.getJSONArray("nativeLibraries");
		if (official && declaredLibraries.length() != 0)
			throw new SecurityException("native library");
		Set<String> libraries = new HashSet<>();
		for (int i = 0; i < declaredLibraries.length(); i++) {
			String item = declaredLibraries.getString(i);
			// Each library name must be unique and must have a matching file under lib/arm64-v8a/.
			if (!item.matches("lib[a-zA-Z0-9_.-]+\\.so") ||
					!libraries.add(item) || !byPath.containsKey("lib/arm64-v8a/" + item))
				throw new SecurityException("native library");
		}
		// The legacy channel must list one specific runtime library, and both channels need the
		// two named asset files.
		if ((!official && !libraries.contains("libBacanationMobile.so")) ||
				!byPath.containsKey("assets/portable.m2pack") ||
				!byPath.containsKey("assets/packs.json"))
			throw new SecurityException("runtime incomplete");
		// A copy is stored, so later changes to the caller's array do not alter the kept envelope.
		this.envelope = envelope.clone();
	}

	static boolean hash(String value) {
		return value.matches("[a-f0-9]{64}");
	}

	static boolean content(String path) {
		return path.matches("assets/(pack/[a-z0-9_]+|portable\\.m2pack|" +
		"PORTABLE_PACKAGE_MANIFEST\\.txt|packs\\.json)");
	}

	/**
	 * Splitting with limit -1 keeps empty segments, so a double or trailing slash fails the
	 * pattern. "." and ".." would match the character class, so they are rejected explicitly.
	 */
	static boolean safePath(String path) {
		if (!path.startsWith("assets/") && !path.startsWith("lib/arm64-v8a/"))
			return false;
		for (String part : path.split("/", -1))
			if (!part.matches("[a-zA-Z0-9_.-]+") || part.equals(".") ||
					part.equals("..")) return false;
		return true;
	}

	static byte[] readBounded(InputStream input, int limit) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = input.read(buffer)) != -1;) {
			// The limit is checked before each write, so the method throws instead of returning a
			// truncated result.
			if (out.size() + read > limit) throw new IOException("response limit");
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder(bytes.length * 2);
		for (byte item : bytes)
			out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
		return out.toString();
	}

	/**
	 * Streams the file through SHA-256 in 256 KiB reads and returns lowercase hex that can be
	 * compared with a manifest sha256 value.
	 */
	static String sha(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream input = new FileInputStream(file)) {
			byte[] buffer = new byte[256 * 1024];
			for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
		}
		return hex(digest.digest());
	}
}
