/*
 * Picks the two libraries a prefix needs, an XACT engine and a D3DX library, by checking candidate
 * files against fixed SHA-256 sets, and keeps their bytes in memory. install writes those bytes
 * into the prefix's 32-bit system directory, backing up what was there, and present checks that
 * the prefix holds accepted versions. The constructor throws if no acceptable candidate exists, so
 * an instance always holds both libraries.
 */
package com.alnofen.client.fa;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;

/** Bundled open XACT plus the game's original D3DX library, verified and atomically installed into a prefix. */
final class LinuxProtonLibraries {
	static final String VERSION = "open-xact-26.10-v1-game-d3dx-v1";

	private static final String XACT_SHA =
			"485a7c96e46c344577f3bed109abcf9a820c8e80febceb3943707e61af951f6f";
	private static final String NATIVE_XACT_SHA =
			"93a0d8fc38e4e9a301d9e721afbeedc5af40becc0b11a6e7e8e38f08f366ff6e";
	private static final String D3DX35_SHA =
			"2198022938156b790e9cfb0f7997494b66a11a1ad49b395be58251d635b66b26";
	/**
	 * Two different d3dx9_31 builds are accepted; either is later installed under the d3dx9_35.dll
	 * name.
	 */
	private static final java.util.Set<String> D3DX31_SHAS = java.util.Set.of(
			"010473c709db48fb72e3ea3af174ee023a9b291463e43bf7c8a9172a043594e5",
			"e20bf2f230fba3bf593d30bb537391f652f0a5a36f975ec643d4a591fa1a0c36");

	private final byte[] xact;
	private final byte[] d3dx;

	LinuxProtonLibraries(Path bundled, Path game, Path cache, Path prefix) throws IOException {
		var open = bundled.resolve("open-xact/x86/xactengine2_9.dll");
		// The bundled XACT build must match its hash even when a native copy is used instead.
		var openBytes = contents(open,
				java.util.Set.of("485a7c96e46c344577f3bed109abcf9a820c8e80febceb3943707e61af951f6f"));
		if (openBytes == null) throw new IOException("Missing or damaged bundled open XACT library");
		var native29 = directory(prefix).resolve("xactengine2_9.dll");
		var nativeBytes = contents(native29,
				java.util.Set.of("93a0d8fc38e4e9a301d9e721afbeedc5af40becc0b11a6e7e8e38f08f366ff6e"));
		// A native XACT already in the prefix and matching the native hash is kept in preference
		// to the bundled build.
		this.xact = nativeBytes != null ? nativeBytes : openBytes;
		var binDirectory = GameInstallationPaths.child(game, "bin");
		var native35 = GameInstallationPaths.child(binDirectory, "d3dx9_35.dll");
		var cached35 = cache.resolve("x86/d3dx9_35.dll");
		var existing35 = directory(prefix).resolve("d3dx9_35.dll");
		var original31 = GameInstallationPaths.child(binDirectory, "d3dx9_31.dll");
		byte[] d3dx = null;
		// d3dx9_35 candidates in order: the game's Bin folder, the extracted cache, then the
		// prefix itself; the first matching file wins.
		for (var candidate : java.util.List.of(native35, cached35, existing35)) {
			d3dx = contents(candidate, java.util.Set.of(D3DX35_SHA));
			if (d3dx != null) break;
		}
		// Only when no d3dx9_35 candidate matches does the game's own d3dx9_31 get used.
		if (d3dx == null) d3dx = contents(original31, D3DX31_SHAS);
		if (d3dx == null) {
			throw new IOException("The installed game is missing a supported Bin/d3dx9_31.dll or d3dx9_35.dll. Restore the game's original files.");
		}
		this.d3dx = d3dx;
	}

	static Path directory(Path prefix) {
		var windows = prefix.resolve("drive_c/windows");
		// Same 32-bit directory choice as elsewhere: syswow64 in a 64-bit prefix, otherwise
		// system32.
		return windows.resolve(Files.isDirectory(windows.resolve("syswow64")) ? "syswow64" : "system32");
	}

	/** Returns whether the prefix holds a supported XACT engine and D3DX library. */
	static boolean present(Path prefix) throws IOException {
		var directory = directory(prefix);
		// The D3DX target may hold any accepted d3dx9_31 or d3dx9_35 build.
		var allowedD3dx = new java.util.HashSet<>(D3DX31_SHAS);
		allowedD3dx.add(D3DX35_SHA);
		return matches(directory.resolve("xactengine2_9.dll"),
				java.util.Set.of(XACT_SHA, NATIVE_XACT_SHA))
				&& matches(directory.resolve("d3dx9_35.dll"), allowedD3dx);
	}

	/** Backs up every target before replacing it one file at a time. */
	void install(Path prefix) throws IOException {
		var directory = directory(prefix);
		if (!Files.isDirectory(directory)) {
			throw new IOException("Proton prefix initialization did not finish");
		}
		var backup = Files.createTempDirectory(prefix, "gaf-libraries-backup-");
		// Both files go into the same directory; the map's iteration order is unspecified, but
		// each file is handled independently.
		for (var file : Map.of("xactengine2_9.dll", xact, "d3dx9_35.dll", d3dx).entrySet()) {
			var destination = directory.resolve(file.getKey());
			if (Files.isSymbolicLink(destination)) {
				// Links are backed up as links to the same target rather than copied.
				Files.createSymbolicLink(backup.resolve(file.getKey()), Files.readSymbolicLink(destination));
			} else if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
				Files.copy(destination, backup.resolve(file.getKey()));
			}
			// The temporary file lives in the target directory so the atomic move is a rename;
			// finally removes it if writing or moving fails.
			var temporary = Files.createTempFile(directory, ".gaf-library-", ".tmp");
			try {
				Files.write(temporary, file.getValue());
				Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE,
						StandardCopyOption.REPLACE_EXISTING);
			} finally {
				Files.deleteIfExists(temporary);
			}
		}
		// Re-reads both installed files and fails if either no longer hashes to an accepted value.
		if (!present(prefix)) throw new IOException("Installed Proton library checksum mismatch");
	}

	private static boolean matches(Path file, java.util.Set<String> allowed) throws IOException {
		return contents(file, allowed) != null;
	}

	private static byte[] contents(Path file, java.util.Set<String> allowed) throws IOException {
		// Files over 16 MiB are rejected before reading; reading one extra byte also catches a
		// file that grew after the size check.
		if (!Files.isRegularFile(file) || Files.size(file) > 16_777_216L) return null;
		try (var input = Files.newInputStream(file)) {
			var bytes = input.readNBytes(16_777_217);
			if (bytes.length > 16_777_216) return null;
			// Returns the bytes only when their lowercase hex hash is in the allowed set,
			// otherwise null.
			return allowed.contains(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))
					? bytes : null;
		} catch (NoSuchAlgorithmException impossible) {
			throw new AssertionError(impossible);
		}
	}
}
