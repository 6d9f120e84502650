/*
 * Checks and installs a fixed set of 32-bit and 64-bit DirectX helper DLLs whose expected SHA-256
 * hashes come from a manifest.json beside them. The constructor reads the manifest into the shared
 * hashes map and can also hash each file. fromGame returns a cache whose manifest equals the
 * importer's reference manifest, or rebuilds that cache by extracting each DLL from the game's
 * DirectX CAB archives into a staging directory and renaming it into place. installed and install
 * then use targets to map each manifest path to its system directory in a Wine prefix.
 */
package com.alnofen.client.fa;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Installs the game's original D3DX 9 and XACT libraries into a managed Wine prefix. */
public final class LinuxGameLibraries {
	/**
	 * Each base name must appear once under x86 and once under x64, so a valid manifest holds
	 * exactly eight entries.
	 */
	static final List<String> DLLS = List.of("d3dx9_31", "d3dx9_35", "xactengine2_9", "x3daudio1_2");

	private final Path bundle;
	/**
	 * Maps a relative path such as x86/d3dx9_31.dll to its lowercase hex SHA-256, kept in manifest
	 * order; fromGame extracts in this order.
	 */
	private final Map<String, String> hashes = new LinkedHashMap<>();

	LinuxGameLibraries(Path bundle) throws IOException {
		this(bundle, true);
	}

	/**
	 * With verify false only the manifest is checked, which lets fromGame read the importer's
	 * manifest even though the DLL files themselves are not there.
	 */
	private LinuxGameLibraries(Path bundle, boolean verify) throws IOException {
		this.bundle = bundle;
		var root = new ObjectMapper().readTree(bundle.resolve("manifest.json").toFile());
		if (root.path("schema").asInt() != 1) throw new IOException("Unsupported offline game library pack");
		for (var file : root.path("files")) {
			var path = file.path("path").asText();
			var sha256 = file.path("sha256").asText();
			// Paths are limited to one x86 or x64 directory level and a lowercase name; put
			// returns the earlier value for a repeated path, so duplicates are rejected too.
			if (!path.matches("(?:x86|x64)/[a-z0-9_]+\\.dll")
					|| !sha256.matches("[0-9a-f]{64}")
					|| hashes.put(path, sha256) != null) {
				throw new IOException("Invalid game library manifest");
			}
		}
		// Every expected path must be listed and, when verifying, the file must exist below the
		// bundle with the listed hash.
		for (var architecture : List.of("x86", "x64")) {
			for (var dll : DLLS) {
				var relativePath = architecture + "/" + dll + ".dll";
				if (!hashes.containsKey(relativePath)
						|| verify && !matches(bundle.resolve(relativePath), hashes.get(relativePath))) {
					throw new IOException("Missing or damaged game library: " + relativePath);
				}
			}
		}
		// Since every required path is present and none repeats, a count other than eight means
		// extra entries, e.g. a ninth x86/extra.dll.
		if (hashes.size() != DLLS.size() * 2) throw new IOException("Unexpected game library manifest entries");
	}

	/** Returns the verified cache, or extracts the libraries from the game's DirectX CAB files into it. */
	static LinuxGameLibraries fromGame(Path importer, Path game, Path cache) throws IOException {
		// The cache is reused only if its manifest and files verify and its hashes equal this
		// reference; any mismatch or failure falls through to a rebuild.
		var reference = new LinuxGameLibraries(importer, false);
		try {
			var verified = new LinuxGameLibraries(cache);
			if (verified.hashes.equals(reference.hashes)) return verified;
		} catch (IOException ignored) {
			// Rebuild the cache from the game's files below.
		}
		if (game == null || !Files.isDirectory(game)) {
			throw new IOException("Select the installed Forged Alliance directory first");
		}
		// Looked up case-insensitively, so a folder named directx or DIRECTX is also found.
		var directx = child(game, "DirectX");
		if (!Files.isDirectory(directx)) throw new IOException("Game DirectX folder is missing: " + directx);
		var extractor = importer.resolve("cabextract");
		var tool = new ObjectMapper().readTree(importer.resolve("extractor.json").toFile());
		// The extractor is run only if it is executable and its hash equals the one recorded in
		// extractor.json.
		if (!Files.isExecutable(extractor) || !matches(extractor, tool.path("sha256").asText())) {
			throw new IOException("Missing or damaged bundled CAB extractor");
		}
		Files.createDirectories(cache.getParent());
		// Staging sits in the cache's parent directory so the final move can be an atomic rename
		// on the same file system.
		var staging = Files.createTempDirectory(cache.getParent(), ".game-libraries-");
		try {
			for (var entry : reference.hashes.entrySet()) {
				var split = entry.getKey().split("/");
				var architecture = split[0];
				var dll = split[1];
				// The archive is chosen by DLL name and architecture, e.g. x64/xactengine2_9.dll
				// reads AUG2007_XACT_x64.cab and x86/d3dx9_31.dll reads OCT2006_d3dx9_31_x86.cab.
				var component = dll.startsWith("d3dx9_31")
						? "OCT2006_d3dx9_31" : dll.startsWith("d3dx9_35") ? "AUG2007_d3dx9_35" : "AUG2007_XACT";
				var cab = child(directx, component + "_" + architecture + ".cab");
				// CAB files larger than 16 MiB (16,777,216 bytes) are refused before the extractor
				// runs.
				if (!Files.isRegularFile(cab) || Files.size(cab) > 16_777_216L) {
					throw new IOException("Game DirectX component is missing or too large: " + cab.getFileName());
				}
				// The extracted DLL is read from the process's standard output, and its error
				// output is thrown away.
				var process = new ProcessBuilder(extractor.toString(), "-p", "-q", "-F", dll, cab.toString())
						.redirectError(ProcessBuilder.Redirect.DISCARD)
						.start();
				final byte[] data;
				try {
					// Output is read on another thread so that future.get can cap it at 60
					// seconds; asking for one byte over the limit shows whether the output was too
					// large.
					var future = CompletableFuture.supplyAsync(() -> {
						try {
							return process.getInputStream().readNBytes(16_777_217);
						} catch (IOException error) {
							throw new CompletionException(error);
						}
					});
					data = future.get(60, TimeUnit.SECONDS);
					// After the read, the process must also exit within 10 seconds with status 0.
					if (data.length > 16_777_216
							|| !process.waitFor(10, TimeUnit.SECONDS)
							|| process.exitValue() != 0) {
						throw new IOException("Cannot extract game library: " + dll);
					}
				} catch (InterruptedException error) {
					// Restores the interrupt flag that InterruptedException cleared before
					// reporting cancellation.
					Thread.currentThread().interrupt();
					throw new IOException("Game library import cancelled", error);
				} catch (ExecutionException | TimeoutException error) {
					throw new IOException("Game library import failed: " + dll, error);
				} finally {
					// Runs on every path, so a stalled extractor does not outlive this attempt.
					process.destroyForcibly();
				}
				var destination = staging.resolve(entry.getKey());
				Files.createDirectories(destination.getParent());
				Files.write(destination, data);
				// The written file is hashed again, so only bytes matching the reference manifest
				// reach the cache.
				if (!matches(destination, entry.getValue())) {
					throw new IOException("Unexpected game library checksum: " + dll);
				}
			}
			// The manifest is copied last, so the staged directory gets the manifest the final
			// constructor call checks.
			Files.copy(importer.resolve("manifest.json"), staging.resolve("manifest.json"));
			if (Files.exists(cache)) {
				// An existing cache is renamed aside under a random suffix, not deleted, before
				// the staging directory takes its name.
				Files.move(cache, cache.resolveSibling(cache.getFileName() + ".previous-" + UUID.randomUUID()));
			}
			Files.move(staging, cache, StandardCopyOption.ATOMIC_MOVE);
			// Reading the new cache verifies every file once more after the move.
			return new LinuxGameLibraries(cache);
		} finally {
			// After a successful move staging no longer exists; after a failure its tree is
			// removed in reverse path order, so children go before their directories.
			if (Files.exists(staging)) {
				try (var files = Files.walk(staging)) {
					for (var file : files.sorted(Comparator.reverseOrder()).toList()) {
						Files.deleteIfExists(file);
					}
				}
			}
		}
	}

	/**
	 * Returns the first case-insensitive match, or the plain resolved path when none exists, so
	 * callers' existence checks still report the expected name.
	 */
	private static Path child(Path directory, String name) throws IOException {
		try (var children = Files.list(directory)) {
			return children.filter(path -> path.getFileName().toString().equalsIgnoreCase(name))
					.findFirst()
					.orElse(directory.resolve(name));
		}
	}

	/** Checks whether every library exists in the prefix's 32-bit system directory. */
	static boolean present(Path prefix) {
		var windows = prefix.resolve("drive_c/windows");
		// In a 64-bit prefix the 32-bit libraries live in syswow64, otherwise in system32.
		var x86 = windows.resolve(Files.isDirectory(windows.resolve("syswow64")) ? "syswow64" : "system32");
		// NOFOLLOW_LINKS means a symbolic link does not count as a present library.
		return DLLS.stream().allMatch(name -> Files.isRegularFile(x86.resolve(name + ".dll"), LinkOption.NOFOLLOW_LINKS));
	}

	/** Returns whether every target already contains the expected library bytes. */
	boolean installed(Path prefix) throws IOException {
		// Throws through targets if the prefix has no system32 yet; false as soon as one target is
		// missing, is a link or has other bytes.
		for (var target : targets(prefix).entrySet()) {
			if (!Files.isRegularFile(target.getValue(), LinkOption.NOFOLLOW_LINKS)
					|| !matches(target.getValue(), hashes.get(target.getKey()))) {
				return false;
			}
		}
		return true;
	}

	/** Backs up every current target before replacing it one file at a time. */
	void install(Path prefix) throws IOException {
		var targets = targets(prefix);
		// The backup directory is created inside the prefix; each existing target is saved there
		// under its manifest path before being replaced.
		var backup = Files.createTempDirectory(prefix, "gaf-directx-backup-");
		for (var target : targets.entrySet()) {
			var destination = target.getValue();
			if (Files.isSymbolicLink(destination)) {
				var saved = backup.resolve(target.getKey());
				Files.createDirectories(saved.getParent());
				// A link is saved as a link with the same target, not as a copy of the file it
				// points to.
				Files.createSymbolicLink(saved, Files.readSymbolicLink(destination));
			} else if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
				var saved = backup.resolve(target.getKey());
				Files.createDirectories(saved.getParent());
				Files.copy(destination, saved);
			}
			// The temporary file is made in the destination's directory so the atomic move is a
			// rename; the finally block removes it if the copy or move fails.
			var temporary = Files.createTempFile(destination.getParent(), ".gaf-dll-", ".tmp");
			try {
				Files.copy(bundle.resolve(target.getKey()), temporary, StandardCopyOption.REPLACE_EXISTING);
				Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} finally {
				Files.deleteIfExists(temporary);
			}
		}
	}

	/**
	 * A 32-bit prefix yields four x86 entries in system32; a 64-bit prefix yields eight, x86 into
	 * syswow64 and x64 into system32.
	 */
	private Map<String, Path> targets(Path prefix) throws IOException {
		var windows = prefix.resolve("drive_c/windows");
		if (!Files.isDirectory(windows.resolve("system32"))) {
			throw new IOException("Wine prefix initialization did not finish");
		}
		var win64 = Files.isDirectory(windows.resolve("syswow64"));
		var result = new LinkedHashMap<String, Path>();
		for (var dll : DLLS) {
			result.put("x86/" + dll + ".dll",
					windows.resolve(win64 ? "syswow64" : "system32").resolve(dll + ".dll"));
			if (win64) result.put("x64/" + dll + ".dll", windows.resolve("system32").resolve(dll + ".dll"));
		}
		return result;
	}

	private static boolean matches(Path file, String sha256) throws IOException {
		// Files of 16 MiB or more fail before hashing.
		return Files.isRegularFile(file) && Files.size(file) < 16_777_216L && sha256(file).equals(sha256);
	}

	/**
	 * Streams the file in 64 KiB chunks and returns lowercase hex, the same form the manifest
	 * pattern requires.
	 */
	private static String sha256(Path file) throws IOException {
		try (InputStream input = Files.newInputStream(file)) {
			var digest = MessageDigest.getInstance("SHA-256");
			var buffer = new byte[65536];
			int count;
			while ((count = input.read(buffer)) != -1) {
				digest.update(buffer, 0, count);
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException error) {
			// Every Java platform must provide SHA-256, so this branch is treated as impossible.
			throw new AssertionError(error);
		}
	}
}
