/*
 * Installs, verifies and activates engine packages under a root directory, and falls back to the
 * last verified installation when no release source answers. update holds an exclusive lock file
 * under the root while it fetches the first readable manifest and validates it. If active.json
 * already records an equal manifest whose files still verify, update returns that executable.
 * Otherwise update downloads the archive into a temporary stage inside the root and checks its
 * size and SHA-256. It extracts only the listed files into a uniquely named versions subdirectory,
 * verifies them, and then swaps active.json to point at that subdirectory.
 */
package com.alnofen.client.engine;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class GapEngineInstaller {

	/**
	 * When this file is listed in a manifest, validation forbids any .lua entry instead of
	 * requiring the Lua hooks; the service also looks for it next to the executable.
	 */
	public static final String GAME_LUA_DESCRIPTOR = "gap-engine-game-lua-v1.json";
	/**
	 * The archive may be at most 256 MiB.
	 */
	private static final long MAX_ARCHIVE = 256L * 1024 * 1024;
	/**
	 * Each file and the sum of all files may be at most 512 MiB.
	 */
	private static final long MAX_EXPANDED = 512L * 1024 * 1024;
	/**
	 * Every release must list these files, matched case-sensitively against the manifest paths.
	 */
	private static final Set<String> REQUIRED = Set.of(
			"GapEngine.exe", "dxcompiler.dll", "dxil.dll");
	/**
	 * These hooks are required under a gapengine/ or fafengine/ prefix only when the release lacks
	 * the game Lua descriptor.
	 */
	private static final List<String> REQUIRED_HOOKS = List.of(
			"lua/replay/state.lua", "lua/replay/timeline.lua",
			"lua/replay/timeline_scoreboard.lua", "lua/ui/game/gamemain.lua");
	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * synchronized serialises callers in this JVM, and the file lock serialises processes that
	 * share the root. progress receives (bytes written, declared size). Returns the path of
	 * GapEngine.exe.
	 */
	public synchronized Path update(Path root, List<URI> sources,
			BiConsumer<Long, Long> progress) throws IOException {
		Files.createDirectories(root);
		// lock() blocks until the lock is exclusive, and closing the try releases it, so all the
		// work below runs under the lock.
		try (FileChannel channel = FileChannel.open(root.resolve(".update.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE);
				FileLock lock = channel.lock()) {
			byte[] metadata = null; URI source = null; IOException networkFailure = null;
			// Sources are tried in order and the first that answers wins; only the last failure is
			// kept as the cause.
			for (var candidate : sources) {
				try { metadata = metadata(candidate); source = candidate; break; }
				catch (IOException error) { networkFailure = error; }
			}
			// With no manifest (every source failed, or the list was empty), an installed engine
			// that still verifies is used. The verification error is dropped in favour of the
			// network cause.
			if (metadata == null) {
				try {
					var installed = installedExecutable(root);
					log.warn("Gap Engine release check unavailable; using verified installed engine", networkFailure);
					return installed;
				} catch (IOException ignored) {
					throw new IOException("Gap Engine release check failed and no verified installation is available",
							networkFailure);
				}
			}
			// Jackson parse errors are IOExceptions, so a malformed manifest fails like a network
			// error.
			var manifest = mapper.readValue(metadata, Manifest.class);
			validate(manifest);
			// Record equality compares every component, including the files list, so any release
			// change reinstalls. A matching but damaged install throws inside verify and falls
			// through to repair.
			try {
				var active = readInstallation(root);
				if (active.manifest().equals(manifest)) return verify(root, active);
			} catch (IOException missingOrDamaged) { log.debug("Gap Engine requires installation or repair", missingOrDamaged); }

			// The stage sits inside root, so the later moves stay on the same file system as
			// versions and active.json.
			var stage = Files.createTempDirectory(root, ".download-");
			try {
				var archive = stage.resolve("engine.zip");
				IOException downloadFailure = null; boolean downloaded = false;
				var archiveSources = new LinkedHashSet<URI>();
				archiveSources.add(source.resolve(manifest.archive()));
				for (var mirror : sources) archiveSources.add(mirror.resolve(manifest.archive()));
				for (var archiveSource : archiveSources) {
					// Each attempt rewrites engine.zip from scratch, and a wrong size or hash
					// moves on to the next URL.
					try { download(archiveSource, archive, manifest.size(), progress);
						checkFile(archive, manifest.size(), manifest.sha256()); downloaded = true; break; }
					catch (IOException error) { downloadFailure = error; }
				}
				if (!downloaded) throw new IOException("Gap Engine archive download failed", downloadFailure);
				var extracted = Files.createDirectory(stage.resolve("files"));
				extract(archive, extracted, manifest);
				// For example "1.2-" plus 12 hash chars plus "-" plus 8 UUID chars. The random
				// part lets a reinstall of the same release get a fresh directory. The name is at
				// most 80+1+12+1+8 = 102 characters, within the 121 that readInstallation accepts.
				var directory = manifest.version() + "-" + manifest.sha256().substring(0, 12)
						+ "-" + UUID.randomUUID().toString().substring(0, 8);
				var installation = new Installation(directory, manifest);
				var versions = Files.createDirectories(root.resolve("versions"));
				Files.move(extracted, versions.resolve(directory));
				// The move is verified before the pointer is written, so active.json only ever
				// names a verified directory.
				verify(root, installation);
				var pointer = stage.resolve("active.json");
				mapper.writeValue(pointer.toFile(), installation);
				// The pointer is built in the stage and moved over active.json, so readers see
				// either the old or the new file, atomically where the file system allows.
				atomicReplace(pointer, root.resolve("active.json"));
				log.info("Gap Engine {} installed in {}", manifest.version(), directory);
				return root.resolve("versions").resolve(directory).resolve("GapEngine.exe");
			} finally {
				// Reverse path order puts children before their parents, so each directory is
				// empty when it is deleted. This runs on success and failure alike.
				try (var paths = Files.walk(stage)) {
					for (var path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
				}
			}
		}
	}

	/**
	 * This takes no lock and does no download; it only reads active.json and verifies what it
	 * names.
	 */
	public Path installedExecutable(Path root) throws IOException {
		return verify(root, readInstallation(root));
	}

	/**
	 * Returns null when active.json is missing, too large or invalid; the files themselves are not
	 * verified.
	 */
	public String installedVersion(Path root) {
		try { return readInstallation(root).manifest().version(); }
		catch (IOException unavailable) { return null; }
	}

	private Installation readInstallation(Path root) throws IOException {
		var file = root.resolve("active.json");
		// Files.size throws if the file is missing, which callers treat like damaged metadata.
		if (Files.size(file) > 1024 * 1024) throw new IOException("Invalid Gap Engine installation metadata");
		var installation = mapper.readValue(file.toFile(), Installation.class);
		// The name must be one segment of 1 to 121 characters with no slash, so resolving it under
		// versions cannot leave that directory.
		if (installation.directory() == null
				|| !installation.directory().matches("[A-Za-z0-9][A-Za-z0-9._-]{0,120}"))
			throw new IOException("Invalid Gap Engine installation directory");
		validate(installation.manifest());
		return installation;
	}

	/**
	 * Every listed file must match its size and hash, and then the executable's PE header must
	 * declare a 64-bit x86 machine.
	 */
	private Path verify(Path root, Installation installation) throws IOException {
		var directory = root.resolve("versions").resolve(installation.directory());
		for (var file : installation.manifest().files())
			checkFile(directory.resolve(file.path()), file.size(), file.sha256());
		var exe = directory.resolve("GapEngine.exe");
		try (var file = new RandomAccessFile(exe.toFile(), "r")) {
			// RandomAccessFile reads big-endian, so the DOS magic "MZ" reads as 0x4d5a.
			if (file.readUnsignedShort() != 0x4d5a) throw new IOException("Gap Engine executable is not a PE file");
			// The PE header offset at 0x3c is little-endian, so its bytes are reversed and then
			// widened as unsigned.
			file.seek(0x3c); long offset = Integer.toUnsignedLong(Integer.reverseBytes(file.readInt()));
			// Six bytes must fit after the offset; for a 1000-byte file the offset may be at most
			// 994.
			if (offset > file.length() - 6) throw new IOException("Invalid Gap Engine PE header");
			file.seek(offset);
			// "PE\0\0" signature and AMD64 machine type, both read big-endian
			if (file.readInt() != 0x50450000 || file.readUnsignedShort() != 0x6486)
				throw new IOException("Gap Engine requires a Windows x64 executable");
		}
		return exe;
	}

	/**
	 * Rejects any manifest that is not schema 1, has an unsafe version, an archive size outside 1
	 * byte to 256 MiB, a bad hash, or other than 1 to 256 files.
	 */
	private static void validate(Manifest manifest) throws IOException {
		if (manifest == null || manifest.schemaVersion() != 1
				|| manifest.version() == null || !manifest.version().matches("[A-Za-z0-9][A-Za-z0-9._-]{0,79}")
				|| manifest.version().contains("..")
				|| manifest.size() <= 0 || manifest.size() > MAX_ARCHIVE || !hash(manifest.sha256())
				|| manifest.files() == null || manifest.files().isEmpty() || manifest.files().size() > 256)
			throw new IOException("Invalid Gap Engine release manifest");
		// The archive name must also be a safe relative path, even though it is resolved against a
		// URL.
		safePath(manifest.archive()); Set<String> names = new HashSet<>(); Set<String> exactNames = new HashSet<>();
		long total = 0;
		for (var file : manifest.files()) {
			if (file == null) throw new IOException("Invalid Gap Engine release file");
			safePath(file.path());
			// Duplicates are compared in lower case, so "A.dll" and "a.dll" cannot both target one
			// file on a case-insensitive file system.
			if (!names.add(file.path().toLowerCase(Locale.ROOT)) || file.size() < 0 || file.size() > MAX_EXPANDED
					|| !hash(file.sha256())) throw new IOException("Invalid Gap Engine release file");
			exactNames.add(file.path());
			// At most 256 files of at most 512 MiB each keeps this sum far below long overflow.
			total += file.size();
		}
		// The hooks use the gapengine/ prefix if any path starts with it, and fafengine/
		// otherwise.
		var hooks = exactNames.stream().anyMatch(name -> name.startsWith("gapengine/")) ? "gapengine/" : "fafengine/";
		boolean gameLua = exactNames.contains(GAME_LUA_DESCRIPTOR);
		// With the descriptor, for example, a release that also lists ui/a.lua is rejected.
		// Without it, all four hooks must exist under the chosen prefix.
		boolean completeUi = gameLua ? names.stream().noneMatch(name -> name.endsWith(".lua"))
				: REQUIRED_HOOKS.stream().allMatch(name -> exactNames.contains(hooks + name));
		if (total > MAX_EXPANDED || !exactNames.containsAll(REQUIRED) || !completeUi)
			throw new IOException("Incomplete Gap Engine release");
	}

	/**
	 * Paths must be relative, use only forward slashes and contain no colon. No segment may be
	 * empty, "." or "..", or end in a dot or space. split with -1 keeps trailing empty parts, so
	 * "a/" and "a//b" fail.
	 */
	private static void safePath(String path) throws IOException {
		if (path == null || path.isBlank() || path.startsWith("/") || path.contains("\\") || path.contains(":")
				|| Arrays.stream(path.split("/", -1)).anyMatch(part -> part.isEmpty() || part.equals(".")
						|| part.equals("..") || part.endsWith(".") || part.endsWith(" ")))
			throw new IOException("Unsafe Gap Engine release path");
	}

	/**
	 * Only lowercase hex passes, which matters because checkFile compares against HexFormat's
	 * lowercase output with equals.
	 */
	private static boolean hash(String hash) { return hash != null && hash.matches("[0-9a-f]{64}"); }

	/**
	 * Entries are read in stream order. Directory entries are only path-checked; parent
	 * directories come from each file's path.
	 */
	private static void extract(Path archive, Path directory, Manifest manifest) throws IOException {
		var expected = new HashMap<String, Entry>();
		for (var file : manifest.files()) expected.put(file.path(), file);
		var written = new HashSet<String>();
		try (var zip = new ZipInputStream(Files.newInputStream(archive))) {
			for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (entry.isDirectory()) {
					var name = entry.getName();
					// A directory name's trailing slash is stripped first; otherwise its empty
					// last segment would fail safePath.
					safePath(name.endsWith("/") ? name.substring(0, name.length() - 1) : name);
					continue;
				}
				safePath(entry.getName());
				var file = expected.get(entry.getName());
				// The lookup is exact and case-sensitive. An entry not in the manifest, or a
				// repeated one, aborts the extraction.
				if (file == null || !written.add(file.path())) throw new IOException("Unexpected Gap Engine archive entry");
				var target = directory.resolve(file.path());
				Files.createDirectories(target.getParent());
				// CREATE_NEW makes the write fail rather than overwrite an existing file.
				try (var output = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
					// On a ZipInputStream, reads end at the current entry's end. transfer
					// therefore rejects an entry longer or shorter than its declared size.
					transfer(zip, output, file.size(), (done, total) -> {});
				}
				checkFile(target, file.size(), file.sha256());
			}
		}
		// written only holds manifest keys, so equal counts mean every listed file was extracted.
		if (written.size() != expected.size()) throw new IOException("Gap Engine archive is missing files");
	}

	/**
	 * Symbolic links and non-regular files fail the check. Size is compared before hashing, so a
	 * wrong-sized file is never read.
	 */
	private static void checkFile(Path file, long size, String expected) throws IOException {
		if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) != size)
			throw new IOException("Gap Engine file missing or truncated: " + file.getFileName());
		try (var input = Files.newInputStream(file)) {
			var digest = MessageDigest.getInstance("SHA-256"); var buffer = new byte[64 * 1024]; int read;
			while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
			if (!HexFormat.of().formatHex(digest.digest()).equals(expected))
				throw new IOException("Gap Engine SHA-256 mismatch: " + file.getFileName());
		} catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
	}

	private static URLConnection connection(URI uri) throws IOException {
		// Only http or https URLs with a host and no user info are accepted. Plain http is allowed
		// only for loopback hosts, and URI.getHost returns IPv6 literals in brackets.
		if (!Set.of("https", "http").contains(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null)
			throw new IOException("Invalid Gap Engine download URL");
		if (uri.getScheme().equals("http") && !Set.of("localhost", "127.0.0.1", "[::1]").contains(uri.getHost()))
			throw new IOException("Gap Engine downloads require HTTPS");
		var connection = uri.toURL().openConnection();
		// Connecting times out after 5 s and each read after 30 s. Caches are bypassed so a stale
		// manifest is not served.
		connection.setConnectTimeout(5000); connection.setReadTimeout(30000);
		connection.setUseCaches(false); connection.setRequestProperty("Cache-Control", "no-cache");
		return connection;
	}

	private static byte[] metadata(URI source) throws IOException {
		try (var input = connection(source).getInputStream()) {
			// Reading one byte past 1 MiB detects an oversized manifest without reading the whole
			// body.
			var bytes = input.readNBytes(1024 * 1024 + 1);
			if (bytes.length > 1024 * 1024) throw new IOException("Gap Engine manifest too large");
			return bytes;
		}
	}

	/**
	 * The target is truncated or created, so a failed earlier attempt leaves nothing behind.
	 */
	private static void download(URI source, Path target, long size, BiConsumer<Long, Long> progress) throws IOException {
		try (var input = connection(source).getInputStream(); var output = Files.newOutputStream(target)) {
			transfer(input, output, size, progress);
		}
	}

	/**
	 * The limit is checked before each write, so at most size bytes reach the output. For example,
	 * with size 100 and chunks of 64 then 40, the total of 104 throws before the second write. The
	 * loop also checks thread interruption between chunks.
	 */
	private static void transfer(InputStream input, OutputStream output, long size, BiConsumer<Long, Long> progress) throws IOException {
		var buffer = new byte[64 * 1024]; long total = 0; int read;
		while ((read = input.read(buffer)) != -1) {
			if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Gap Engine update cancelled");
			total += read; if (total > size) throw new IOException("Gap Engine download exceeds declared size");
			output.write(buffer, 0, read); progress.accept(total, size);
		}
		if (total != size) throw new IOException("Gap Engine download is truncated");
	}

	private static void atomicReplace(Path source, Path target) throws IOException {
		try { Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
		catch (AtomicMoveNotSupportedException unsupported) { Files.move(source, target, StandardCopyOption.REPLACE_EXISTING); }
	}

	/**
	 * Compared by value in update to decide whether a reinstall is needed.
	 */
	public record Manifest(int schemaVersion, String version, String archive, long size, String sha256, List<Entry> files) {}
	public record Entry(String path, long size, String sha256) {}
	/**
	 * The content of active.json: the versions subdirectory name plus the manifest it was
	 * installed from.
	 */
	public record Installation(String directory, Manifest manifest) {}
}
