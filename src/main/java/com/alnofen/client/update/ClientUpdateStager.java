/*
 * Stages a client update into the inactive one of two installation slots while the active slot
 * keeps running. stage downloads a manifest and its detached signature, verifies and validates
 * them, then stageVerifiedManifest clears the inactive slot, copies installed files whose declared
 * size and SHA-256 match the new manifest, and downloads every other file by content hash from an
 * object base URL with an optional fallback base. Each file is hash-checked before it gets its
 * final name, and the slot is marked ready and recorded in pending-slot.txt only after every file
 * is in place; a failure on the way removes the partial slot. Progress reaches a ProgressListener
 * through phase calls for local preparation and finalizing and update calls for download bytes.
 */
package com.alnofen.client.update;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Spring creates this bean lazily, only when it is first needed.
 */
@Service
@Lazy
@Slf4j
public class ClientUpdateStager {
    /**
     * Only manifests whose formatVersion equals this value pass validateManifest.
     */
    static final int MANIFEST_FORMAT_VERSION = 1;
    /**
     * Upper bounds used by readLimited: 4 MiB for the manifest and 16 KiB for its signature.
     */
    static final int MAX_MANIFEST_BYTES = 4 * 1024 * 1024;
    static final int MAX_SIGNATURE_BYTES = 16 * 1024;
    /**
     * Timeouts set on every URLConnection; metadata and objects use separate read timeouts.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 5_000;
    private static final int METADATA_READ_TIMEOUT_MILLIS = 15_000;
    private static final int OBJECT_READ_TIMEOUT_MILLIS = 20_000;
    /**
     * Defaults for the slow-transfer check in downloadAndVerify: once 5 s have passed, an object
     * must average at least 128 KiB per second.
     */
    private static final long SLOW_TRANSFER_GRACE_MILLIS = 5_000;
    private static final long MIN_TRANSFER_BYTES_PER_SECOND = 128 * 1024;
    /**
     * Free space kept beyond the bundle size; staging needs the sum of all file sizes plus these
     * 64 MiB.
     */
    private static final long DISK_RESERVE_BYTES = 64L * 1024 * 1024;
    /**
     * The first path segment every manifest path must have; safeRelativePath rejects anything
     * else.
     */
    private static final Set<String> ALLOWED_ROOTS = Set.of("lib", "jre", "natives", "resources");

    private final ObjectMapper objectMapper;
    /**
     * Per-instance copies of the slow-transfer thresholds, so the package-private constructor can
     * set other values.
     */
    private final long slowTransferGraceMillis;
    private final long minimumTransferBytesPerSecond;

    @Autowired
    public ClientUpdateStager(ObjectMapper objectMapper) {
        this(objectMapper, SLOW_TRANSFER_GRACE_MILLIS, MIN_TRANSFER_BYTES_PER_SECOND);
    }

    /**
     * The Spring constructor delegates here with the default thresholds.
     */
    ClientUpdateStager(ObjectMapper objectMapper, long slowTransferGraceMillis, long minimumTransferBytesPerSecond) {
        this.objectMapper = objectMapper;
        this.slowTransferGraceMillis = slowTransferGraceMillis;
        this.minimumTransferBytesPerSecond = minimumTransferBytesPerSecond;
    }

    /**
     * When any condition is false this stager cannot be used; stage checks the same conditions
     * again and throws an IOException when one fails.
     */
    public boolean canUseIncrementalUpdate(UpdateInfo updateInfo) {
        ClientInstallationLayout layout = ClientInstallationLayout.detect();
        return (isWindows() || isLinux()) && !updateInfo.isForceFullInstaller()
            && updateInfo.getManifestUrl() != null
            && layout.supportsTransactionalUpdates()
            && layout.launcherProtocol() >= updateInfo.getMinimumLauncherProtocol();
    }

    /**
     * synchronized, so calls on this bean stage one at a time; each run writes the same inactive
     * slot and pending-slot.txt. Metadata is fetched and checked before any slot on disk is
     * touched.
     */
    public synchronized PreparedClientUpdate stage(UpdateInfo updateInfo, ProgressListener progress) throws IOException, GeneralSecurityException {
        long stageStarted = System.nanoTime();
        ClientInstallationLayout layout = ClientInstallationLayout.detect();
        if (!canUseIncrementalUpdate(updateInfo)) {
            throw new IOException("This installation does not support transactional client updates");
        }
        // Fails before any network traffic if the root cannot take a new file that is written and
        // renamed.
        verifyInstallationWritable(layout.root());
        long metadataStarted = System.nanoTime();
        byte[] manifestBytes = downloadWithFallback(updateInfo.getManifestUrl(), updateInfo.getManifestFallbackUrl(), MAX_MANIFEST_BYTES);
        // Without an explicit signature URL the signature is expected at the manifest URL with
        // ".sig" appended; the fallback signature is derived the same way from the fallback
        // manifest URL.
        URL primarySignature = updateInfo.getManifestSignatureUrl() != null ? updateInfo.getManifestSignatureUrl() : new URL(updateInfo.getManifestUrl() + ".sig");
        URL fallbackSignature = updateInfo.getManifestSignatureFallbackUrl();
        if (fallbackSignature == null && updateInfo.getManifestFallbackUrl() != null) {
            fallbackSignature = new URL(updateInfo.getManifestFallbackUrl() + ".sig");
        }
        byte[] signatureBytes = downloadWithFallback(primarySignature, fallbackSignature, MAX_SIGNATURE_BYTES);
        // The signature is checked over the raw bytes before parsing, and those same bytes are
        // later written into the slot.
        new UpdateManifestVerifier().verify(manifestBytes, signatureBytes);
        ClientUpdateManifest manifest = objectMapper.readValue(manifestBytes, ClientUpdateManifest.class);
        // Rejects a manifest for the wrong platform, format, version or launcher protocol, or with
        // an incomplete or unsafe file list.
        validateManifest(manifest, updateInfo, layout);
        log.info("Client update {} metadata downloaded and verified in {} ms", manifest.getVersion(), elapsedMillis(metadataStarted));

        PreparedClientUpdate prepared = stageVerifiedManifest(layout, manifest, manifestBytes, signatureBytes, progress);
        log.info("Client update {} prepared in {} ms", manifest.getVersion(), elapsedMillis(stageStarted));
        return prepared;
    }

    /**
     * Expects a manifest already verified and validated; writes only inside the inactive slot, the
     * slots directory and the root's pending-slot.txt.
     */
    PreparedClientUpdate stageVerifiedManifest(ClientInstallationLayout layout, ClientUpdateManifest manifest, byte[] manifestBytes, byte[] signatureBytes, ProgressListener progress) throws IOException {
        Path sourceRoot = layout.activeDirectory();
        Path targetRoot = layout.inactiveDirectory();
        // The target must be A or B directly under the root's slots directory and not a symbolic
        // link; the next check also refuses a target that resolves to the running slot.
        assertSafeSlot(layout, targetRoot);
        if (sourceRoot.equals(targetRoot) || (Files.exists(targetRoot) && Files.isSameFile(sourceRoot, targetRoot))) {
            throw new IOException("Refusing to stage an update over the running client: " + targetRoot);
        }

        // Aborts if the slot about to be cleared still holds the fallback of an unconfirmed
        // client; slots retired by earlier failed clears are then removed.
        preserveUnconfirmedFallback(layout);
        cleanupRetiredSlots(layout);

        // An absent or unreadable installed manifest yields an empty map, so nothing is reused and
        // every file is downloaded.
        ClientUpdateManifest installedManifest = readInstalledManifest(sourceRoot);
        Map<String, ClientUpdateManifest.FileEntry> installedFiles = indexFiles(installedManifest);
        // Sum of all file sizes, reused ones included, because reusable files are copied; overflow
        // throws ArithmeticException.
        long requiredBytes = calculateRequiredBytes(manifest);
        // Clearing runs before the free-space check so the space held by the old inactive slot
        // counts as free.
        clearInactiveSlot(layout, targetRoot);
        FileStore store = Files.getFileStore(layout.root());
        // Example: a bundle of 300 MiB needs 364 MiB usable on the file store of the root.
        if (store.getUsableSpace() < requiredBytes + DISK_RESERVE_BYTES) {
            throw new IOException("Not enough free disk space to stage the client update. Required: " + (requiredBytes + DISK_RESERVE_BYTES) + ", available: " + store.getUsableSpace());
        }
        Files.createDirectories(targetRoot);
        try {
            // Sorting by path fixes the order, so among files sharing a hash the first in path
            // order is the one downloaded and the later ones copy it.
            List<ClientUpdateManifest.FileEntry> files = manifest.getFiles().stream()
                .sorted(Comparator.comparing(ClientUpdateManifest.FileEntry::getPath))
                .toList();
            long preparationStarted = System.nanoTime();
            // Returns the paths copied from the active slot and verified; these are skipped below
            // and left out of the download total.
            Set<String> reusableFiles = prepareReusableFiles(files, installedFiles, sourceRoot, targetRoot, progress);
            log.info("Copied and verified {} reusable client files ({} total) in {} ms", reusableFiles.size(), files.size(), elapsedMillis(preparationStarted));
            // Counts each remaining hash once, matching ObjectDownloadSession, which fetches one
            // object per hash and copies it for later duplicates.
            long totalDownload = uniqueDownloadBytes(manifest, reusableFiles);
            long downloaded = 0;
            DownloadProgressTracker downloadProgress = new DownloadProgressTracker(progress, totalDownload);
            downloadProgress.start();
            ObjectDownloadSession objectDownloads = new ObjectDownloadSession(manifest, downloadProgress);

            for (ClientUpdateManifest.FileEntry file : files) {
                if (reusableFiles.contains(file.getPath())) {
                    continue;
                }
                // The target is built from the manifest path, so it is checked again to stay
                // inside the slot.
                Path relative = safeRelativePath(file.getPath());
                Path target = targetRoot.resolve(relative).normalize();
                ensureInside(targetRoot, target);
                Files.createDirectories(target.getParent());
                // download returns false when the file was copied from an object already fetched
                // in this run, so only transferred bytes are counted.
                if (objectDownloads.download(file, target)) {
                    downloaded += file.getSize();
                    downloadProgress.completeObject(file.getSize());
                }
            }

            // Finalizing is reported as 0 of 1 here and 1 of 1 once every marker is written.
            if (progress != null) progress.phase(Phase.FINALIZING, 0, 1);
            // Permissions are set on every file, reused ones included, because copies are created
            // with default permissions; the executable flag comes from the manifest.
            if ("linux-x86_64".equals(manifest.getPlatform())) {
                for (ClientUpdateManifest.FileEntry file : files) {
                    Files.setPosixFilePermissions(
                        targetRoot.resolve(safeRelativePath(file.getPath())),
                        PosixFilePermissions.fromString(file.isExecutable() ? "rwxr-xr-x" : "rw-r--r--"));
                }
            }
            // The manifest and signature go in first, then .slot-ready, and pending-slot.txt last,
            // so the root never names a slot that is not yet complete.
            atomicWrite(targetRoot.resolve("release-manifest.json"), manifestBytes);
            atomicWrite(targetRoot.resolve("release-manifest.json.sig"), signatureBytes);
            atomicWrite(targetRoot.resolve(".slot-ready"), (manifest.getVersion() + "\n").getBytes(StandardCharsets.UTF_8));
            atomicWrite(layout.root().resolve("pending-slot.txt"), (layout.inactiveSlot() + "\n").getBytes(StandardCharsets.US_ASCII));
            if (progress != null) progress.phase(Phase.FINALIZING, 1, 1);
            log.info("Client update {} staged in slot {} (downloaded {} bytes)", manifest.getVersion(), layout.inactiveSlot(), downloaded);
            // The launcher path is the executable in the installation root, with ".exe" on
            // Windows.
            return new PreparedClientUpdate(manifest.getVersion(), layout.inactiveSlot(), layout.root().resolve(isWindows() ? "gaf-client.exe" : "gaf-client"), downloaded);
        } catch (IOException | RuntimeException e) {
            // On any failure the pending marker and the whole partial slot are removed, so a
            // half-staged slot cannot be picked up; cleanup errors are attached to the original
            // exception, which is rethrown.
            try {
                Files.deleteIfExists(layout.root().resolve("pending-slot.txt"));
                deleteTree(targetRoot);
            } catch (IOException cleanupError) {
                e.addSuppressed(cleanupError);
            }
            throw e;
        }
    }

    /**
     * Each check throws an IOException naming the first problem found; nothing on disk is changed.
     */
    void validateManifest(ClientUpdateManifest manifest, UpdateInfo updateInfo, ClientInstallationLayout layout) throws IOException {
        // On Linux the platform must be exactly linux-x86_64; elsewhere a missing platform is
        // accepted, and any other value must be windows-x86_64.
        if (isLinux()
            ? !"linux-x86_64".equals(manifest.getPlatform())
            : manifest.getPlatform() != null && !"windows-x86_64".equals(manifest.getPlatform())) {
            throw new IOException("Update manifest is for another operating system");
        }
        if (manifest.getFormatVersion() != MANIFEST_FORMAT_VERSION) {
            throw new IOException("Unsupported update manifest format: " + manifest.getFormatVersion());
        }
        // Versions compare after trimming and dropping one leading v or V, so "v2.1.0" matches
        // "2.1.0".
        if (manifest.getVersion() == null || !normalizeVersion(manifest.getVersion()).equals(normalizeVersion(updateInfo.getName()))) {
            throw new IOException("Update manifest version does not match dfc-config");
        }
        if (manifest.getMinimumLauncherProtocol() > layout.launcherProtocol()) {
            throw new IOException("The update requires launcher protocol " + manifest.getMinimumLauncherProtocol());
        }
        if (manifest.getObjectBaseUrl() == null || manifest.getObjectBaseUrl().isBlank()) {
            throw new IOException("Update manifest has no object base URL");
        }
        if (manifest.getFiles() == null || manifest.getFiles().isEmpty()) {
            throw new IOException("Update manifest contains no files");
        }
        // When the update is marked for the system browser runtime only, any file under the legacy
        // runtime folder, matched case-insensitively, rejects the manifest.
        if (updateInfo.isSystemWebView2Only() && manifest.getFiles().stream()
            .anyMatch(file -> file.getPath() != null
                && file.getPath().replace('\\', '/').toLowerCase(Locale.ROOT).startsWith("resources/chat/webview2-109/"))) {
            throw new IOException("Modern Windows update unexpectedly contains the legacy browser runtime");
        }

        Set<String> paths = new HashSet<>();
        boolean hasApplicationJar = false;
        boolean hasRuntimeRelease = false;
        for (ClientUpdateManifest.FileEntry file : manifest.getFiles()) {
            // safeRelativePath throws for an unsafe or out-of-root path, so one bad entry rejects
            // the whole manifest.
            Path relative = safeRelativePath(file.getPath());
            String normalized = relative.toString().replace('\\', '/');
            // Duplicates are found case-insensitively, so "lib/A.jar" and "lib/a.jar" collide, as
            // they would name one file on a case-insensitive file system.
            if (!paths.add(normalized.toLowerCase(Locale.ROOT))) {
                throw new IOException("Duplicate path in update manifest: " + file.getPath());
            }
            // The hash must be exactly 64 lowercase hex digits, the form HexFormat produces when
            // files are checked; an uppercase hash could never match.
            if (file.getSize() < 0 || file.getSha256() == null || !file.getSha256().matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid file metadata in update manifest: " + file.getPath());
            }
            // A complete bundle needs at least one lib/gaf-client-*-plain.jar and jre/release.
            hasApplicationJar |= normalized.startsWith("lib/gaf-client-") && normalized.endsWith("-plain.jar");
            hasRuntimeRelease |= "jre/release".equals(normalized);
        }
        if (!hasApplicationJar || !hasRuntimeRelease) {
            throw new IOException("Update manifest is not a complete client bundle");
        }
        // Required names are looked up in the lowercased path set, so they are written in
        // lowercase.
        for (String required : isLinux()
            ? List.of("jre/lib/modules")
            : List.of("jre/bin/java.exe", "jre/bin/server/jvm.dll", "jre/lib/modules")) {
            if (!paths.contains(required)) {
                throw new IOException("Missing Java runtime file: " + required);
            }
        }
        if (isLinux()) {
            for (String required : List.of(
                "jre/bin/java",
                "resources/launcher/run-client.sh",
                "natives/faf-uid",
                "resources/chat/cef/libcef.so",
                "resources/chat/web/index.html")) {
                if (!paths.contains(required)) {
                    throw new IOException("Missing Linux runtime file: " + required);
                }
            }
            // The executable flag is checked against the path exactly as the manifest writes it.
            for (ClientUpdateManifest.FileEntry file : manifest.getFiles()) {
                if (Set.of("jre/bin/java", "resources/launcher/run-client.sh", "natives/faf-uid").contains(file.getPath())
                    && !file.isExecutable()) {
                    throw new IOException("Missing Linux executable permission: " + file.getPath());
                }
            }
        }
    }

    private boolean isLinux() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("linux");
    }

    /**
     * Takes the first token of previous-slot.txt after removing a UTF-8 byte-order mark. If that
     * slot is the inactive one about to be cleared and the active directory has no .healthy file,
     * staging stops so the last known working client is kept. Example: inactive slot A, file
     * content "A\r\n", no .healthy in the active directory, so an exception is thrown.
     */
    private void preserveUnconfirmedFallback(ClientInstallationLayout layout) throws IOException {
        Path previous = layout.root().resolve("previous-slot.txt");
        if (!Files.exists(previous)) {
            return;
        }
        String slot = Files.readString(previous, StandardCharsets.UTF_8)
            .replaceFirst("^\\uFEFF", "")
            .split("[\\r\\n \\t]", 2)[0];
        if (layout.inactiveSlot().equals(slot)
            && !Files.isRegularFile(layout.activeDirectory().resolve(".healthy"))) {
            throw new IOException("The current client has not been confirmed healthy; its fallback runtime was kept");
        }
    }

    /**
     * Returns null instead of throwing; every reused file is still checked against its hash during
     * the copy, so this manifest only decides which files to try.
     */
    private ClientUpdateManifest readInstalledManifest(Path sourceRoot) {
        Path path = sourceRoot.resolve("release-manifest.json");
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try {
            return objectMapper.readValue(path.toFile(), ClientUpdateManifest.class);
        } catch (IOException e) {
            log.warn("Installed update manifest is unreadable; files will be downloaded again", e);
            return null;
        }
    }

    /**
     * Later entries with the same path replace earlier ones; a null manifest or file list gives an
     * empty map.
     */
    private Map<String, ClientUpdateManifest.FileEntry> indexFiles(ClientUpdateManifest manifest) {
        Map<String, ClientUpdateManifest.FileEntry> result = new HashMap<>();
        if (manifest != null && manifest.getFiles() != null) {
            for (ClientUpdateManifest.FileEntry file : manifest.getFiles()) {
                result.put(file.getPath(), file);
            }
        }
        return result;
    }

    /**
     * A failed copy of a single file is logged inside the slice and left for download; only
     * path-safety and directory-creation errors propagate from here.
     */
    private Set<String> prepareReusableFiles(List<ClientUpdateManifest.FileEntry> files, Map<String, ClientUpdateManifest.FileEntry> installed, Path sourceRoot, Path targetRoot, ProgressListener progress) throws IOException {
        if (progress != null) progress.phase(Phase.PREPARING, 0, files.size());
        // Fewer than 32 files are handled on the calling thread; otherwise up to two worker
        // threads split the list.
        int workerCount = files.size() < 32 ? 1 : Math.min(2, Runtime.getRuntime().availableProcessors());
        // A one-element array used as a counter shared by the workers; it is updated under its own
        // lock, so PREPARING counts rise by one per file.
        int[] completed = {0};
        if (workerCount == 1) {
            return prepareReusableFilesSlice(files, installed, sourceRoot, targetRoot, progress, completed, 0, 1);
        }

        // Daemon threads do not keep the JVM alive; the pool is shut down in the finally block
        // either way.
        ExecutorService workers = Executors.newFixedThreadPool(workerCount, runnable -> {
            Thread thread = new Thread(runnable, "client-update-local-files");
            thread.setDaemon(true);
            return thread;
        });
        List<CompletableFuture<Set<String>>> jobs = new ArrayList<>();
        try {
            // Each worker handles every workerCount-th file, starting at its own index.
            for (int index = 0; index < workerCount; index++) {
                int start = index;
                // The supplier cannot throw checked exceptions, so the IOException is wrapped here
                // and unwrapped after join.
                jobs.add(CompletableFuture.supplyAsync(() -> {
                    try {
                        return prepareReusableFilesSlice(files, installed, sourceRoot, targetRoot, progress, completed, start, workerCount);
                    } catch (IOException ioException) {
                        throw new UncheckedIOException(ioException);
                    }
                }, workers));
            }
            try {
                // Waits for every worker; a failure surfaces as a CompletionException whose
                // wrapped IOException is rethrown as the original.
                CompletableFuture.allOf(jobs.toArray(CompletableFuture[]::new)).join();
            } catch (CompletionException e) {
                if (e.getCause() instanceof UncheckedIOException io) {
                    throw io.getCause();
                }
                throw e;
            }
            // Each worker fills its own set, merged here after all have finished, so the sets need
            // no locking.
            Set<String> result = new HashSet<>();
            for (CompletableFuture<Set<String>> job : jobs) {
                result.addAll(job.join());
            }
            return result;
        } finally {
            workers.shutdown();
        }
    }

    /**
     * Handles the files at index start, start + stride, and so on; each call has its own 128 KiB
     * buffer, so workers never share one.
     */
    private Set<String> prepareReusableFilesSlice(List<ClientUpdateManifest.FileEntry> files, Map<String, ClientUpdateManifest.FileEntry> installed, Path sourceRoot, Path targetRoot, ProgressListener progress, int[] completed, int start, int stride) throws IOException {
        Set<String> result = new HashSet<>();
        byte[] buffer = new byte[128 * 1024];
        for (int index = start; index < files.size(); index += stride) {
            ClientUpdateManifest.FileEntry file = files.get(index);
            // Only files whose declared size and hash equal the installed entry are candidates;
            // the actual bytes are checked during the copy.
            if (sameInstalledFile(file, installed.get(file.getPath()))) {
                Path relative = safeRelativePath(file.getPath());
                Path source = sourceRoot.resolve(relative);
                Path target = targetRoot.resolve(relative);
                ensureInside(targetRoot, target);
                Files.createDirectories(target.getParent());
                try {
                    copyAndVerifyLocalFile(source, target, file, buffer);
                    result.add(file.getPath());
                } catch (IOException e) {
                    log.warn("Installed file {} could not be copied and verified; downloading a replacement: {}", file.getPath(), e.toString());
                }
            }
            // Progress counts every file of the slice, reused or not.
            if (progress != null) {
                synchronized (completed) {
                    progress.phase(Phase.PREPARING, ++completed[0], files.size());
                }
            }
        }
        return result;
    }

    private long calculateRequiredBytes(ClientUpdateManifest manifest) {
        long result = 0;
        for (ClientUpdateManifest.FileEntry file : manifest.getFiles()) {
            result = Math.addExact(result, file.getSize());
        }
        return result;
    }

    /**
     * Example: three non-reused files of 10, 10 and 5 bytes, where the first two share a hash,
     * total 15 bytes.
     */
    private long uniqueDownloadBytes(ClientUpdateManifest manifest, Set<String> reusableFiles) {
        Set<String> hashes = new HashSet<>();
        long result = 0;
        for (ClientUpdateManifest.FileEntry file : manifest.getFiles()) {
            if (!reusableFiles.contains(file.getPath()) && hashes.add(file.getSha256())) {
                result = Math.addExact(result, file.getSize());
            }
        }
        return result;
    }

    /**
     * installed is null when the path is not in the installed manifest.
     */
    private boolean sameInstalledFile(ClientUpdateManifest.FileEntry requested, ClientUpdateManifest.FileEntry installed) {
        return installed != null
            && requested.getSize() == installed.getSize()
            && requested.getSha256().equals(installed.getSha256());
    }

    /**
     * Trailing slashes of the base are removed so exactly one slash separates it from the hash,
     * which names the object.
     */
    private URL objectUrl(String base, String sha256) throws IOException {
        return new URL(base.replaceAll("/+$", "") + "/" + sha256);
    }

    /**
     * Streams into a sibling ".part" file while hashing and moves it onto target only after size
     * and SHA-256 match; on any failure the .part file is deleted and target is not written.
     */
    private void downloadAndVerify(URL url, ClientUpdateManifest.FileEntry file, Path target, boolean rejectSlowTransfer, DownloadProgressTracker progress) throws IOException {
        Path part = target.resolveSibling(target.getFileName() + ".part");
        // A stale .part from an earlier attempt is removed first, because the file is opened with
        // CREATE_NEW.
        Files.deleteIfExists(part);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(OBJECT_READ_TIMEOUT_MILLIS);
        connection.setUseCaches(false);
        MessageDigest digest = sha256Digest();
        long written = 0;
        long started = System.nanoTime();
        try (InputStream input = new BufferedInputStream(connection.getInputStream());
             OutputStream output = new BufferedOutputStream(Files.newOutputStream(part, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE))) {
            byte[] buffer = new byte[128 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // Zero-length reads carry no data and are skipped.
                if (read == 0) {
                    continue;
                }
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                written += read;
                if (progress != null) progress.currentObject(written);
                // Stops as soon as the stream passes the declared size instead of reading an
                // oversized body to its end.
                if (written > file.getSize()) {
                    throw new IOException("Downloaded object is larger than declared: " + file.getPath());
                }
                long elapsedMillis = elapsedMillis(started);
                // Integer arithmetic avoids division. With the defaults, after 5000 ms at least
                // 131072 × 5000 / 1000 = 655360 bytes must have arrived; otherwise
                // SlowTransferException lets the caller switch to the other base URL.
                if (rejectSlowTransfer
                    && elapsedMillis >= slowTransferGraceMillis
                    && written * 1000L < minimumTransferBytesPerSecond * elapsedMillis) {
                    throw new SlowTransferException("Update object transfer is too slow from " + endpoint(url)
                        + " (" + written + " bytes in " + elapsedMillis + " ms)");
                }
            }
        } catch (IOException e) {
            Files.deleteIfExists(part);
            throw e;
        }
        String actualHash = HexFormat.of().formatHex(digest.digest());
        // A short body never trips the size check in the loop, so the total is compared again here
        // together with the hash.
        if (written != file.getSize() || !actualHash.equals(file.getSha256())) {
            Files.deleteIfExists(part);
            throw new IOException("Downloaded object failed SHA-256 verification: " + file.getPath());
        }
        // Contents are forced to disk before the rename, so target never appears with unwritten
        // data.
        forceFile(part);
        moveAtomically(part, target);
    }

    /**
     * Tries primary, then fallback when one is given; if both fail, the fallback's exception is
     * thrown with the primary's attached as suppressed.
     */
    private byte[] downloadWithFallback(URL primary, URL fallback, int limit) throws IOException {
        long started = System.nanoTime();
        try {
            byte[] result = readLimited(primary, limit);
            log.info("Downloaded client update metadata from {} in {} ms", endpoint(primary), elapsedMillis(started));
            return result;
        } catch (IOException primaryFailure) {
            if (fallback == null) {
                throw primaryFailure;
            }
            log.warn("Client update metadata request to {} failed after {} ms; trying {}: {}",
                endpoint(primary), elapsedMillis(started), endpoint(fallback), primaryFailure.toString());
            long fallbackStarted = System.nanoTime();
            try {
                byte[] result = readLimited(fallback, limit);
                log.info("Downloaded client update metadata from fallback {} in {} ms",
                    endpoint(fallback), elapsedMillis(fallbackStarted));
                return result;
            } catch (IOException fallbackFailure) {
                fallbackFailure.addSuppressed(primaryFailure);
                throw fallbackFailure;
            }
        }
    }

    private byte[] readLimited(URL url, int limit) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(METADATA_READ_TIMEOUT_MILLIS);
        connection.setUseCaches(false);
        try (InputStream input = connection.getInputStream()) {
            // Reads one byte more than the limit to tell a body exactly at the limit from a larger
            // one. Example: a 4 MiB limit reads up to 4194305 bytes and rejects a body that fills
            // all of them.
            byte[] bytes = input.readNBytes(limit + 1);
            if (bytes.length > limit) {
                throw new IOException("Remote update metadata is too large: " + url);
            }
            return bytes;
        }
    }

    /**
     * Creates the slots directory, then writes a probe file in the root and renames it, exercising
     * the create, write and rename steps staging needs; both names are deleted afterwards whatever
     * happens.
     */
    private void verifyInstallationWritable(Path root) throws IOException {
        Files.createDirectories(root.resolve("slots"));
        Path probe = Files.createTempFile(root, ".gaf-update-write-", ".tmp");
        Path moved = probe.resolveSibling(probe.getFileName() + ".moved");
        try {
            Files.writeString(probe, "probe", StandardCharsets.US_ASCII);
            moveAtomically(probe, moved);
        } finally {
            Files.deleteIfExists(probe);
            Files.deleteIfExists(moved);
        }
    }

    /**
     * Copies source to a new target file while hashing; target must not exist yet. On a missing,
     * linked or wrong-sized source, growth during the copy or a hash mismatch, target is deleted
     * and an IOException is thrown. Serves both files from the active slot and duplicates of
     * objects already downloaded.
     */
    private void copyAndVerifyLocalFile(Path source, Path target, ClientUpdateManifest.FileEntry file, byte[] buffer) throws IOException {
        MessageDigest digest = sha256Digest();
        boolean verified = false;
        try {
            // With NOFOLLOW_LINKS a symbolic link at the source path counts as missing.
            if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) || Files.size(source) != file.getSize()) {
                throw new IOException("Missing or wrong-sized local file: " + file.getPath());
            }
            long written = 0;
            ByteBuffer bytes = ByteBuffer.wrap(buffer);
            try (InputStream input = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS);
                 FileChannel output = FileChannel.open(target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (read == 0) {
                        continue;
                    }
                    written += read;
                    if (written > file.getSize()) {
                        throw new IOException("Local file grew during copying: " + file.getPath());
                    }
                    digest.update(buffer, 0, read);
                    bytes.clear().limit(read);
                    // FileChannel.write may write fewer bytes than remain, so the buffer is
                    // drained in a loop.
                    while (bytes.hasRemaining()) {
                        output.write(bytes);
                    }
                }
                if (written != file.getSize() || !HexFormat.of().formatHex(digest.digest()).equals(file.getSha256())) {
                    throw new IOException("Local file failed SHA-256 verification: " + file.getPath());
                }
                // Data is forced to disk only after verification passed.
                output.force(true);
            }
            verified = true;
        } finally {
            if (!verified) {
                Files.deleteIfExists(target);
            }
        }
    }

    /**
     * A new instance per call because MessageDigest keeps state between updates; every Java
     * platform must provide SHA-256, so the checked exception becomes an unchecked one.
     */
    private MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    /**
     * Accepts only relative forward-slash paths with at least two segments whose first segment is
     * an allowed root. Example: "lib/app.jar" passes, while "lib", "bin/tool", "lib/../x", "C:/x"
     * and "lib//x" are rejected.
     */
    private Path safeRelativePath(String value) throws IOException {
        if (value == null || value.isBlank() || value.startsWith("/") || value.startsWith("\\")
            || value.contains("\\") || value.contains(":") || value.contains("//")) {
            throw new IOException("Unsafe path in update manifest: " + value);
        }
        String[] segments = value.split("/");
        if (segments.length < 2 || !ALLOWED_ROOTS.contains(segments[0])) {
            throw new IOException("Path is outside the updateable client directories: " + value);
        }
        for (String segment : segments) {
            if (segment.isBlank() || ".".equals(segment) || "..".equals(segment)) {
                throw new IOException("Unsafe path in update manifest: " + value);
            }
        }
        // Built from the segments rather than the raw string, so the result uses the platform
        // separator.
        return Path.of(segments[0], Arrays.copyOfRange(segments, 1, segments.length));
    }

    /**
     * Both paths are made absolute and normalized, so a slot given with "." or ".." segments is
     * judged by where it really points.
     */
    private void assertSafeSlot(ClientInstallationLayout layout, Path slot) throws IOException {
        Path slots = layout.root().resolve("slots").toAbsolutePath().normalize();
        Path normalized = slot.toAbsolutePath().normalize();
        if (!normalized.getParent().equals(slots)
            || (!"A".equals(normalized.getFileName().toString()) && !"B".equals(normalized.getFileName().toString()))) {
            throw new IOException("Refusing to modify an unsafe update slot: " + slot);
        }
        if (Files.isSymbolicLink(slots) || Files.isSymbolicLink(normalized)) {
            throw new IOException("Refusing to modify a redirected update slot: " + slot);
        }
    }

    /**
     * .slot-ready goes first so a partly deleted slot is never taken as ready. If deletion fails,
     * for example because a file is still open, the slot is renamed to .retired-<slot>-<uuid> so
     * its name is free; staging stops only when that rename fails too.
     */
    private void clearInactiveSlot(ClientInstallationLayout layout, Path targetRoot) throws IOException {
        Files.deleteIfExists(targetRoot.resolve(".slot-ready"));
        try {
            deleteTree(targetRoot);
            return;
        } catch (IOException deletionFailure) {
            Path retired = layout.root().resolve("slots").resolve(".retired-" + layout.inactiveSlot() + "-" + UUID.randomUUID());
            try {
                Files.move(targetRoot, retired);
            } catch (IOException retirementFailure) {
                retirementFailure.addSuppressed(deletionFailure);
                throw new IOException("Cannot clear the inactive client slot. Close all GAP Forever clients and use the full installer to repair this installation.",
                    retirementFailure);
            }
            log.warn("Retired locked client slot {} to {}; cleanup will be retried on a later update: {}",
                layout.inactiveSlot(), retired.getFileName(), deletionFailure.toString());
        }
    }

    /**
     * Deletes directories named .retired-A- or .retired-B- plus a lowercase UUID, as
     * clearInactiveSlot names them; other entries and links are ignored, and a directory that
     * still cannot be deleted is kept for a later run.
     */
    private void cleanupRetiredSlots(ClientInstallationLayout layout) throws IOException {
        Path slots = layout.root().resolve("slots");
        if (!Files.isDirectory(slots, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> entries = Files.list(slots)) {
            for (Path retired : entries.toList()) {
                if (!retired.getFileName().toString().matches("\\.retired-[AB]-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                    || !Files.isDirectory(retired, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                try {
                    deleteTree(retired);
                    log.info("Removed retired client slot {}", retired.getFileName());
                } catch (IOException e) {
                    log.info("Retired client slot {} is still in use; keeping it for later cleanup: {}",
                        retired.getFileName(), e.toString());
                }
            }
        }
    }

    /**
     * Path.startsWith compares whole name elements, so a sibling such as "A-old" is not inside
     * "A".
     */
    private void ensureInside(Path root, Path path) throws IOException {
        if (!path.toAbsolutePath().normalize().startsWith(root.toAbsolutePath().normalize())) {
            throw new IOException("Update path escaped its slot: " + path);
        }
    }

    /**
     * Reverse order of the walked paths puts each child before its parent, so directories are
     * empty when deleted; a missing root is a no-op.
     */
    private void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Writes a temp file in the target's own directory, forces it and renames it over target, so
     * readers see old or new contents where the file system moves atomically. The finally delete
     * only matters when the rename did not happen.
     */
    private void atomicWrite(Path target, byte[] contents) throws IOException {
        Files.createDirectories(target.getParent());
        Path temporary = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
        try {
            Files.write(temporary, contents, StandardOpenOption.TRUNCATE_EXISTING);
            forceFile(temporary);
            moveAtomically(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Falls back to a plain replacing move when the file system cannot move atomically.
     */
    private void moveAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Opens for writing only to call force; the file must already exist.
     */
    private void forceFile(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }

    /**
     * Null becomes an empty string, so a missing name never equals a real version.
     */
    private String normalizeVersion(String version) {
        if (version == null) {
            return "";
        }
        return version.trim().replaceFirst("^[vV]", "");
    }

    /**
     * Matches any os.name containing "win", case-insensitively.
     */
    private boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * update receives download progress in bytes; phase defaults to a no-op, so a lambda listener
     * sees only byte progress.
     */
    @FunctionalInterface
    public interface ProgressListener { void update(long completed, long total); default void phase(Phase phase, long completed, long total) {}}

    /**
     * PREPARING counts local files examined; FINALIZING goes from 0 to 1 around the final writes.
     */
    public enum Phase { PREPARING, FINALIZING }

    /**
     * Integer division truncates, so 1.9 ms reads as 1.
     */
    private static long elapsedMillis(long startedNanos) {
        return (System.nanoTime() - startedNanos) / 1_000_000L;
    }

    /**
     * Keeps only scheme, host and port, so paths and query strings stay out of the logs; getPort
     * returns -1 when no port is given.
     */
    private static String endpoint(URL url) {
        int port = url.getPort();
        return url.getProtocol() + "://" + url.getHost() + (port < 0 ? "" : ":" + port);
    }

    /**
     * Being an IOException, a slow transfer goes through the same fallback handling as any other
     * download failure.
     */
    private static final class SlowTransferException extends IOException {
        private SlowTransferException(String message) {
            super(message);
        }
    }

    /**
     * Keeps reported download progress from going backwards: completed sums finished objects, and
     * highWaterMark is the largest value sent so far. Used from the staging thread only.
     */
    private static final class DownloadProgressTracker {
        private final ProgressListener listener;
        private final long total;
        private long completed;
        private long highWaterMark;

        private DownloadProgressTracker(ProgressListener listener, long total) {
            this.listener = listener;
            this.total = total;
        }

        private void start() {
            if (listener != null) {
                // With nothing to download it reports 1 of 1 at once; a zero total is never passed
                // to the listener.
                listener.update(total == 0 ? 1 : 0, Math.max(1, total));
            }
        }

        private void currentObject(long bytes) {
            if (listener == null || total == 0) {
                return;
            }
            // Adds the bytes of the object in flight to the finished total, capped at total; a
            // retry that restarts from zero sends nothing until it passes the earlier mark.
            long current = Math.min(total, completed + bytes);
            if (current > highWaterMark) {
                highWaterMark = current;
                listener.update(current, total);
            }
        }

        /**
         * Example: total 100 with objects of 60 and 40 bytes; currentObject reports up to 60,
         * completing the first sets 60, the second reports 61 to 100, and its completion sends
         * 100.
         */
        private void completeObject(long bytes) {
            completed = Math.min(total, completed + bytes);
            if (listener != null && completed >= highWaterMark) {
                highWaterMark = completed;
                listener.update(completed, Math.max(1, total));
            }
        }
    }

    /**
     * Fetches objects for one staging run. downloadedObjects maps each hash to the first slot path
     * written with it, and fallbackFirst records which base URL to try first.
     */
    private final class ObjectDownloadSession {
        private final ClientUpdateManifest manifest;
        private final DownloadProgressTracker progress;
        private final Map<String, Path> downloadedObjects = new HashMap<>();
        private final byte[] copyBuffer = new byte[128 * 1024];
        private boolean fallbackFirst;

        private ObjectDownloadSession(ClientUpdateManifest manifest, DownloadProgressTracker progress) {
            this.manifest = manifest;
            this.progress = progress;
        }

        private boolean download(ClientUpdateManifest.FileEntry file, Path target) throws IOException {
            // An object already fetched in this run is copied from its slot path; if that copy
            // fails, the object is downloaded as usual.
            Path downloaded = downloadedObjects.get(file.getSha256());
            if (downloaded != null) {
                try {
                    copyAndVerifyLocalFile(downloaded, target, file, copyBuffer);
                    return false;
                } catch (IOException e) {
                    log.warn("Prepared object for {} could not be reused; downloading it again: {}", file.getPath(), e.toString());
                }
            }
            // fallbackFirst only becomes true after a download from the fallback base succeeded,
            // so the base tried first is then set.
            String primary = fallbackFirst ? manifest.getObjectFallbackBaseUrl() : manifest.getObjectBaseUrl();
            String secondary = fallbackFirst ? manifest.getObjectBaseUrl() : manifest.getObjectFallbackBaseUrl();
            URL primaryUrl = objectUrl(primary, file.getSha256());
            URL secondaryUrl = secondary == null || secondary.isBlank() ? null : objectUrl(secondary, file.getSha256());
            long started = System.nanoTime();
            try {
                // Slow transfers are rejected only when a second base exists to switch to; the
                // retry accepts any speed.
                downloadAndVerify(primaryUrl, file, target, secondaryUrl != null, progress);
                log.info("Downloaded client update file {} ({} bytes) from {} in {} ms",
                    file.getPath(), file.getSize(), endpoint(primaryUrl), elapsedMillis(started));
                downloadedObjects.put(file.getSha256(), target);
                return true;
            } catch (IOException firstFailure) {
                // Clears whatever is at target before the retry writes there again.
                Files.deleteIfExists(target);
                if (secondaryUrl == null) {
                    throw firstFailure;
                }
                log.warn("Client update file {} failed from {} after {} ms; trying {}: {}",
                    file.getPath(), endpoint(primaryUrl), elapsedMillis(started), endpoint(secondaryUrl), firstFailure.toString());
                long fallbackStarted = System.nanoTime();
                try {
                    downloadAndVerify(secondaryUrl, file, target, false, progress);
                    log.info("Downloaded client update file {} ({} bytes) from fallback {} in {} ms",
                        file.getPath(), file.getSize(), endpoint(secondaryUrl), elapsedMillis(fallbackStarted));
                    downloadedObjects.put(file.getSha256(), target);
                    // Each success on the second base swaps the order, so the base that last
                    // worked is tried first for the next file. Example: the main base fails on one
                    // file and the fallback succeeds; the next file starts on the fallback, and if
                    // that fails and the main base works, the order swaps back.
                    fallbackFirst = !fallbackFirst;
                    return true;
                } catch (IOException secondFailure) {
                    secondFailure.addSuppressed(firstFailure);
                    throw secondFailure;
                }
            }
        }
    }
}
