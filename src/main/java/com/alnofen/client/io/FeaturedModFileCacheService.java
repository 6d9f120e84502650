/*
 * Keeps a cache of featured-mod files stored as group/md5 under the configured cache directory,
 * and copies entries from it to target paths. Each copy goes to a temp file beside the target
 * while being hashed, is checked against the expected MD5, and is then moved over the target; if
 * the game data cache is on, the file it replaces is first saved into the cache. A per-path MD5
 * memo keyed by mtime and size avoids rehashing unchanged files, and each path this class rewrites
 * is dropped from it. Downloads are serialised across threads and processes by
 * withCacheDownloadLock, and startup prunes expired, disabled or oversized entries.
 */
package com.alnofen.client.io;

import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.ResourceLocks;
import com.alnofen.client.util.UpdaterUtil;
import com.alnofen.commons.api.dto.FeaturedModFile;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.MessageFormat;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * As an InitializingBean, Spring calls afterPropertiesSet once after injecting preferencesService,
 * so the directory is created and pruned at bean initialisation.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class FeaturedModFileCacheService implements InitializingBean {
    private final PreferencesService preferencesService;
    /**
     * Static so every instance in this JVM shares it; a FileLock alone cannot serialise threads of
     * one JVM, because channel.lock throws OverlappingFileLockException when this JVM already
     * holds an overlapping lock.
     */
    private static final ReentrantLock JVM_CACHE_DOWNLOAD_LOCK = new ReentrantLock();
    /**
     * This file lives inside the cache directory, so cleanUnusedFilesFromCache explicitly skips it
     * when pruning.
     */
    private static final String CACHE_DOWNLOAD_LOCK_FILE = ".featured-mod-download.lock";
    // Files whose content changes invalidate the game's own compiled-shader cache.
    private static final Set<String> SHADER_RELEVANT_FILES = Set.of("effects.nx4", "env.nx4", "effects.nx2", "env.nx2");

    /**
     * Memoised MD5 of a file, valid only while both its modification time in milliseconds and its
     * byte size still match the file on disk.
     */
    private record HashCacheEntry(long mtimeMillis, long size, String md5) {}
    /**
     * Concurrent map because readHashFromFile can be called from several threads.
     */
    private final Map<Path, HashCacheEntry> hashCache = new ConcurrentHashMap<>();

    /**
     * Hashes the whole cached file on every call without using hashCache; a symlink or missing
     * file counts as not cached.
     */
    public boolean isCached(FeaturedModFile featuredModFile) throws IOException {
        Path cached = getCachedFilePath(featuredModFile);
        if (!Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }

        // Objects.equals tolerates a null expected MD5, which never equals a computed hex string,
        // so such a file is reported as not cached.
        boolean matches = Objects.equals(
                featuredModFile.getMd5(),
                com.google.common.io.Files.hash(cached.toFile(), Hashing.md5()).toString()
        );
        if (!matches) {
            log.warn("Cached featured-mod file {} failed MD5 verification; downloading a replacement", featuredModFile.getName());
        }
        return matches;
    }

    /**
     * Returns the lowercase hex MD5, reusing the memo when mtime and size are unchanged; e.g. a
     * file re-read with the same mtime and 1,048,576 bytes is not hashed again.
     */
    public String readHashFromFile(Path filePath) throws IOException {
        BasicFileAttributes attrs;
        try {
            attrs = Files.readAttributes(filePath, BasicFileAttributes.class);
        } catch (IOException e) {
            // A path that cannot be stat'ed loses its memo, so a later file at that path is hashed
            // afresh; the exception still propagates.
            hashCache.remove(filePath);
            throw e;
        }
        long mtime = attrs.lastModifiedTime().toMillis();
        long size = attrs.size();

        HashCacheEntry cached = hashCache.get(filePath);
        if (cached != null && cached.mtimeMillis() == mtime && cached.size() == size) {
            return cached.md5();
        }

        // Attributes were read before hashing, so a write during hashing leaves a newer mtime on
        // disk than the one stored, forcing a rehash next time.
        String md5 = com.google.common.io.Files.hash(filePath.toFile(), Hashing.md5()).toString();
        hashCache.put(filePath, new HashCacheEntry(mtime, size, md5));
        return md5;
    }

    /**
     * Identical content within one group maps to one path, so it is stored once.
     */
    private Path getCachedFilePath(String hash, String group) {
        return preferencesService.getPreferences().getData().getFeaturedModCacheDirectory()
                .resolve(group).resolve(hash);
    }

    public Path getCachedFilePath(FeaturedModFile featuredModFile) throws IOException {
        return getCachedFilePath(featuredModFile.getMd5(), featuredModFile.getGroup());
    }

    /**
     * Runs operation while holding the JVM-wide lock and an exclusive OS lock on the lock file, so
     * one thread at a time among processes taking that file lock runs it; the result or exception
     * is passed through.
     */
    public <T> T withCacheDownloadLock(Callable<T> operation) throws Exception {
        JVM_CACHE_DOWNLOAD_LOCK.lock();
        try {
            Path cacheDirectory = preferencesService.getPreferences().getData().getFeaturedModCacheDirectory();
            // Created again here because FileChannel.open with CREATE needs the parent directory
            // to exist.
            Files.createDirectories(cacheDirectory);
            Path lockPath = cacheDirectory.resolve(CACHE_DOWNLOAD_LOCK_FILE);

            // WRITE is needed because an exclusive lock requires a writable channel; CREATE makes
            // the empty lock file on first use.
            try (FileChannel channel = FileChannel.open(lockPath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE);
                    FileLock ignored = acquireFileLock(channel)) {
                // Try-with-resources releases the file lock, then closes the channel, both before
                // finally releases the JVM lock.
                return operation.call();
            }
        } finally {
            JVM_CACHE_DOWNLOAD_LOCK.unlock();
        }
    }

    /**
     * Blocks in channel.lock until the OS grants the lock; an overlap means this JVM already holds
     * it, so the thread yields and retries instead of failing.
     */
    private FileLock acquireFileLock(FileChannel channel) throws IOException {
        while (true) {
            try {
                return channel.lock();
            } catch (OverlappingFileLockException e) {
                Thread.yield();
            }
        }
    }

    /**
     * Holds the disk lock for the whole install so the copy, backup and replacement are not
     * interleaved with other holders of that lock.
     */
    public void copyFeaturedModFileFromCache(FeaturedModFile featuredModFile, Path targetPath) throws IOException {
        Files.createDirectories(targetPath.getParent());
        ResourceLocks.acquireDiskLock();
        // One 128 KiB buffer is reused for both the install copy and the backup copy.
        byte[] buffer = new byte[128 * 1024];
        Path prepared = null;
        try {
            // Putting the temp file in the target's directory keeps the final move on the same
            // file system, where an atomic replace can work.
            prepared = Files.createTempFile(targetPath.getParent(), ".gaf-featured-", ".tmp");
            String actual = copyAndHash(getCachedFilePath(featuredModFile), prepared, buffer);
            // The hash covers the bytes actually written, so a cache entry corrupted since
            // download fails here, leaving the target untouched and finally deleting the temp
            // file.
            if (!Objects.equals(featuredModFile.getMd5(), actual)) {
                throw new IOException("Cached featured-mod file failed MD5 verification: " +
                        featuredModFile.getName() + ". Expected " + featuredModFile.getMd5() + ", got " + actual);
            }
            // Must run before the target is overwritten, because it compares the expected MD5 with
            // the installed file; short-circuiting means non-shader files are never hashed here.
            boolean shaderFileChanged = isShaderRelevant(targetPath)
                    && contentDiffersFromDisk(featuredModFile, targetPath);

            // The backup has to happen before replacement, since the old content is gone once the
            // move completes.
            if (Files.exists(targetPath) && preferencesService.getPreferences().isGameDataCacheActivated()) {
                preserveInstalledFile(targetPath, buffer);
            }

            replacePreparedFile(prepared, targetPath);
            // The memo described the replaced content, so it is dropped.
            hashCache.remove(targetPath);
            UpdaterUtil.extractMoviesIfPresent(targetPath, preferencesService.getPreferences().getData().getBaseDataDirectory());

            if (shaderFileChanged) {
                clearGameShaderCache();
            }
        } finally {
            // prepared is null if createTempFile failed; after a successful move deleteIfExists
            // finds nothing to remove.
            deleteTemporaryFile(prepared);
            ResourceLocks.freeDiskLock();
        }
    }

    /**
     * Streams source into an already existing temp file while feeding the same bytes to an MD5
     * hasher, returning the lowercase hex digest of exactly what was written.
     */
    private String copyAndHash(Path source, Path temporary, byte[] buffer) throws IOException {
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Featured-mod source file is missing or not a regular file: " + source);
        }
        Hasher digest = Hashing.md5().newHasher();
        ByteBuffer bytes = ByteBuffer.wrap(buffer);
        try (InputStream input = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS);
                FileChannel output = FileChannel.open(temporary, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (count == 0) {
                    continue;
                }
                digest.putBytes(buffer, 0, count);
                // The ByteBuffer wraps the same array, so clearing and setting the limit to count
                // exposes exactly the bytes just read; FileChannel.write may write fewer bytes
                // than remain, hence the inner loop.
                bytes.clear().limit(count);
                while (bytes.hasRemaining()) {
                    output.write(bytes);
                }
            }
            // force(true) pushes data and metadata to storage before the file is moved into place.
            output.force(true);
        }
        return digest.hash().toString();
    }

    /**
     * Saves the installed file into the cache under its own group/md5, with the group taken from
     * the target's parent directory name.
     */
    private void preserveInstalledFile(Path targetPath, byte[] buffer) throws IOException {
        String group = targetPath.getParent().getFileName().toString();
        // hint may come from the memo, so it only locates a candidate; the check below rehashes
        // both the cache entry and the installed file before skipping the copy.
        String hint = readHashFromFile(targetPath);
        Path existing = getCachedFilePath(hint, group);
        if (Files.isRegularFile(existing, LinkOption.NOFOLLOW_LINKS)
                && hint.equals(com.google.common.io.Files.hash(existing.toFile(), Hashing.md5()).toString())
                && hint.equals(com.google.common.io.Files.hash(targetPath.toFile(), Hashing.md5()).toString())) {
            return;
        }
        Files.createDirectories(existing.getParent());
        Path backup = Files.createTempFile(existing.getParent(), ".gaf-featured-", ".tmp");
        try {
            // The backup is named by the checksum of the bytes actually copied, which differs from
            // hint if the file changed after it was last hashed.
            String checksum = copyAndHash(targetPath, backup, buffer);
            Path cached = getCachedFilePath(checksum, group);
            replacePreparedFile(backup, cached);
            // The cache path's content was just replaced, so any memo for it is stale.
            hashCache.remove(cached);
        } finally {
            deleteTemporaryFile(backup);
        }
    }

    /**
     * Tries an atomic replace first and falls back to a plain replacing move when the file system
     * cannot do it atomically.
     */
    void replacePreparedFile(Path prepared, Path target) throws IOException {
        try {
            Files.move(prepared, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(prepared, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Used from finally blocks: null means nothing was created, and failures are only logged so
     * they never mask the exception already in flight.
     */
    private void deleteTemporaryFile(Path temporary) {
        if (temporary == null) {
            return;
        }
        try {
            Files.deleteIfExists(temporary);
        } catch (IOException e) {
            log.warn("Could not remove temporary featured-mod file {}: {}",
                    temporary, e.toString());
        }
    }

    private boolean isShaderRelevant(Path targetPath) {
        // Matches by file name only, lower-cased with Locale.ROOT, so e.g. EFFECTS.NX4 matches
        // whatever the default locale is.
        return SHADER_RELEVANT_FILES.contains(
                targetPath.getFileName().toString().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns true when the target is absent or cannot be hashed, erring toward clearing the
     * shader cache.
     */
    private boolean contentDiffersFromDisk(FeaturedModFile featuredModFile, Path targetPath) {
        if (!Files.exists(targetPath)) {
            return true;
        }
        try {
            return !Objects.equals(featuredModFile.getMd5(), readHashFromFile(targetPath));
        } catch (IOException e) {
            return true;
        }
    }

    private void clearGameShaderCache() {
        // Removes every regular file from the game's shader cache directory.
        Path shaderCacheDir = resolveShaderCacheDir();
        // Without LOCALAPPDATA or an existing cache directory there is nothing to clear.
        if (shaderCacheDir == null || !Files.isDirectory(shaderCacheDir)) {
            return;
        }
        log.info("Shader-relevant file changed — clearing game shader cache at `{}`", shaderCacheDir);
        try (Stream<Path> entries = Files.list(shaderCacheDir)) {
            // Only top-level regular files are deleted; subdirectories stay, and one failed
            // deletion does not stop the rest.
            entries.filter(Files::isRegularFile).forEach(f -> {
                try {
                    Files.deleteIfExists(f);
                } catch (IOException e) {
                    log.warn("Could not delete cached shader file `{}`: {}", f, e.toString());
                }
            });
        } catch (IOException e) {
            log.warn("Could not list shader cache directory `{}`", shaderCacheDir, e);
        }
    }

    /**
     * Returns the game's cache folder under LOCALAPPDATA, or null when that variable is unset or
     * blank.
     */
    private Path resolveShaderCacheDir() {
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData == null || localAppData.isBlank()) {
            return null;
        }
        return Path.of(localAppData,
                "Gas Powered Games", "Supreme Commander Forged Alliance", "cache");
    }

    @Override
    public void afterPropertiesSet() {
        // A failure to create the directory aborts bean initialisation with a RuntimeException.
        Path cacheDirectory = preferencesService.getPreferences().getData().getFeaturedModCacheDirectory();
        if (!Files.isDirectory(cacheDirectory)) {
            try {
                Files.createDirectories(cacheDirectory);
            } catch (IOException e) {
                log.error("Could not create Featured Mod Cache directory in `{}`", cacheDirectory);
                throw new RuntimeException(MessageFormat.format(
                        "Could not create Featured Mod Cache directory in `{0}`. You might have to delete it or check if the needed permission are given.",
                        cacheDirectory));
            }
        }
        // The lifetime and disabled-cache pass runs first, so the size pass only sees files left
        // in bin.
        cleanUnusedFilesFromCache();
        cleanOversizedFilesFromBinCache(cacheDirectory);
    }

    private void cleanOversizedFilesFromBinCache(Path cacheDirectory) {
        Path binCacheDir = cacheDirectory.resolve("bin");
        if (!Files.isDirectory(binCacheDir)) {
            return;
        }
        // 20 MiB is 20,971,520 bytes; only larger files are deleted, so a 25 MiB file goes while
        // one of exactly 20 MiB stays.
        long maxSizeBytes = 20L * 1024 * 1024;
        try (var paths = Files.list(binCacheDir)) {
            paths.filter(Files::isRegularFile)
                    .forEach(filePath -> {
                        try {
                            long fileSize = Files.size(filePath);
                            if (fileSize > maxSizeBytes) {
                                Files.deleteIfExists(filePath);
                            }
                        } catch (IOException e) {
                            log.warn("Could not check/delete oversized cache file: `{}`", filePath, e);
                        }
                    });
        } catch (IOException e) {
            log.warn("Could not scan bin cache directory for oversized files", e);
        }
    }

    private void cleanUnusedFilesFromCache() {
        // Walks the tree recursively; any failure, including a missing directory, is logged rather
        // than thrown so startup continues.
        try (Stream<Path> pathElements = Files.walk(preferencesService.getPreferences().getData().getFeaturedModCacheDirectory())) {
            pathElements.filter(Files::isRegularFile)
                    .filter(path -> !CACHE_DOWNLOAD_LOCK_FILE.equals(path.getFileName().toString()))
                    .forEach(this::deleteCachedFileIfNeeded);
        } catch (Exception e) {
            log.error("Cleaning featured mod files cache failed", e);
        }
    }

    /**
     * Deletes the file when last access plus the configured lifetime is already past, or
     * unconditionally when the game data cache is off; e.g. a 30-day lifetime and a last access 31
     * days ago deletes it.
     */
    private void deleteCachedFileIfNeeded(Path filePath) {
        try {
            ResourceLocks.acquireDiskLock();
            FileTime lastAccessTime = Files
                    .readAttributes(filePath, BasicFileAttributes.class)
                    .lastAccessTime();
            // Where the file system does not record access time, Java returns an
            // implementation-specific default instead.
            OffsetDateTime comparableLastAccessTime = OffsetDateTime.ofInstant(lastAccessTime.toInstant(), ZoneId.systemDefault());
            boolean olderThanCacheTime = comparableLastAccessTime
                    .plusDays(preferencesService.getPreferences().getCacheLifeTimeInDays())
                    .isBefore(OffsetDateTime.now());
            boolean gameDataCacheActivated = preferencesService.getPreferences().isGameDataCacheActivated();
            if (olderThanCacheTime || !gameDataCacheActivated) {
                log.trace("Deleting cached file `{}`", filePath);
                Files.deleteIfExists(filePath);
            }
        } catch (Exception e) {
            log.error("Exception during deleting the cache files", e);
        } finally {
            ResourceLocks.freeDiskLock();
        }
    }
}
