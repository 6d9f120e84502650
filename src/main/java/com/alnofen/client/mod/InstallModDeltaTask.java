/*
 * Downloads a mod delta archive and turns an installed mod directory into the requested version.
 * It builds the new version in a staging directory inside the mods directory, then swaps that
 * directory in. call() checks the four fields that the setters fill, downloads into a temporary
 * file in the cache directory, and hands that file to applyDelta. applyDelta validates the
 * manifest and the installed directory. It then stages every unchanged file as a hard link or a
 * copy, extracts each changed file from the archive, hashes every file against the manifest, and
 * swaps the directories. The download lock is held only while downloading, and the disk lock only
 * while staging and swapping.
 */
package com.alnofen.client.mod;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.CompletableTask;
import com.alnofen.client.task.ResourceLocks;
import com.alnofen.client.util.AlnoFenUrlRouting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.FileSystemUtils;

@Slf4j
@Component
@Scope("prototype")
public class InstallModDeltaTask extends CompletableTask<Void> {
    /**
     * Archive entry that holds the manifest. Exactly one entry must normalize to this path, and it
     * is skipped when changed files are extracted.
     */
    private static final String MANIFEST_PATH = "__gaf_delta__/manifest.json";
    /**
     * The manifest "format" field must equal this value exactly, or the archive is rejected.
     */
    private static final String MANIFEST_FORMAT = "gaf-mod-delta-v1";

    /**
     * Accepts only lowercase hex digests. HexFormat.of() also produces lowercase, so an uppercase
     * digest in the manifest is rejected here, not just reported later as a mismatch.
     */
    private static final Pattern SHA256_PATTERN = Pattern.compile("[0-9a-f]{64}");
    /**
     * 131072 bytes. One buffer is allocated per applyDelta run and reused for every file copy and
     * hash.
     */
    private static final int BUFFER_SIZE = 128 * 1024;

    private final PreferencesService preferencesService;
    private final I18n i18n;
    private final ClientProperties clientProperties;
    private final ObjectMapper objectMapper;

    /**
     * Set through the setters before the task runs; call() fails with a NullPointerException
     * naming the first one that is still null.
     */
    private URL url;
    private Path baseModPath;
    private String baseUid;
    private String targetUid;

    @Inject
    public InstallModDeltaTask(PreferencesService preferencesService, I18n i18n, ClientProperties clientProperties,
                               ObjectMapper objectMapper) {
        super(Priority.HIGH);

        this.preferencesService = preferencesService;
        this.i18n = i18n;
        this.clientProperties = clientProperties;
        this.objectMapper = objectMapper;
    }

    @Override
    protected Void call() throws Exception {
        Objects.requireNonNull(url, "url has not been set");
        Objects.requireNonNull(baseModPath, "base mod path has not been set");
        Objects.requireNonNull(baseUid, "base UID has not been set");
        Objects.requireNonNull(targetUid, "target UID has not been set");

        Path cacheDirectory = preferencesService.getPreferences().getData().getCacheDirectory();
        Files.createDirectories(cacheDirectory);
        // The temporary archive lives in the cache directory and is deleted in the finally block,
        // whether applying succeeds or fails.
        Path downloadPath = Files.createTempFile(cacheDirectory, "mod-delta", ".zip");

        try {
            long downloadStartedAt = System.nanoTime();
            downloadWithFallback(url, downloadPath);
            log.info("Downloaded mod delta {} -> {}: {} bytes in {} ms", baseUid, targetUid, Files.size(downloadPath),
                    (System.nanoTime() - downloadStartedAt) / 1_000_000);
            applyDelta(downloadPath);
            return null;
        } finally {
            Files.deleteIfExists(downloadPath);
        }
    }

    private void downloadWithFallback(URL source, Path target) throws IOException {
        // Routing runs first, so the domain rewrite below applies to the routed host.
        URL routedUrl = AlnoFenUrlRouting.routeModContentToDirectDomain(source);
        URL downloadUrl = preferRuDomain(routedUrl);
        updateTitle(i18n.get("modDeltaTask.downloading"));
        // The lock is released in finally, so a failed download does not block later downloads.
        ResourceLocks.acquireDownloadLock();
        try {
            new ModDeltaDownloader().download(downloadUrl, target, clientProperties.getUserAgent(),
                    (completed, total) -> {
                        // A total of zero or less means the length is unknown, so progress is
                        // reported as -1 of 1 instead of as a ratio.
                        if (total > 0) {
                            updateProgress(completed, total);
                        } else {
                            updateProgress(-1, 1);
                        }
                    });
        } finally {
            ResourceLocks.freeDownloadLock();
        }
    }

    /**
     * Rewrites the URL only when the configured vault base URL contains the .ru domain and the
     * host ends with the .com subdomain suffix. For example, content.alnofen.com becomes
     * content.alnofen.ru. The replace acts on the whole URL string, so any other occurrence is
     * rewritten too. A bare alnofen.com host does not match the suffix and is returned unchanged.
     */
    private URL preferRuDomain(URL source) throws IOException {
        String vaultBaseUrl = clientProperties.getVault().getBaseUrl();
        if (vaultBaseUrl != null && vaultBaseUrl.contains("alnofen.ru")
                && source.getHost() != null && source.getHost().endsWith(".alnofen.com")) {
            return new URL(source.toString().replace(".alnofen.com", ".alnofen.ru"));
        }
        return source;
    }

    private void applyDelta(Path deltaArchivePath) throws Exception {
        Manifest manifest = readManifest(deltaArchivePath);
        // The archive must name both the installed UID and the requested UID; a delta built for
        // any other pair is refused before anything on disk changes.
        if (!baseUid.equals(manifest.baseUid()) || !targetUid.equals(manifest.targetUid())) {
            throw new IOException("Delta does not belong to the installed and requested mod versions");
        }
        // With NOFOLLOW_LINKS, a symbolic link pointing to a directory does not count as a
        // directory and is rejected.
        if (!Files.isDirectory(baseModPath, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The installed mod directory is missing");
        }

        Path modsDirectory = preferencesService.getPreferences().getForgedAlliance().getModsDirectory()
                .toAbsolutePath().normalize();
        Path currentPath = baseModPath.toAbsolutePath().normalize();
        // Lexical check: the installed directory must sit strictly below the mods directory, and
        // the mods directory itself is refused.
        if (!currentPath.startsWith(modsDirectory) || currentPath.equals(modsDirectory)) {
            throw new IOException("The installed mod directory is outside the mods directory");
        }
        // The real-path check catches symbolic links in the ancestry that the lexical check cannot
        // see; toRealPath also throws if either path does not exist.
        if (!currentPath.toRealPath().startsWith(modsDirectory.toRealPath())) {
            throw new IOException("The installed mod directory resolves outside the mods directory");
        }

        // The target may equal the installed path when the root directory name is unchanged; any
        // other existing directory of that name blocks the install.
        Path targetModPath = safeResolve(modsDirectory, manifest.rootDirectory());
        if (Files.exists(targetModPath) && !targetModPath.equals(currentPath)) {
            throw new IOException("The target mod directory already exists");
        }

        // Staging is created inside the mods directory, so hard links to installed files and the
        // final move stay on the mods directory's file system.
        Path stagingDirectory = Files.createTempDirectory(modsDirectory, ".gaf-delta-stage-");
        Path stagedModPath = stagingDirectory.resolve(manifest.rootDirectory());
        ResourceLocks.acquireDiskLock();
        try {
            long prepareStartedAt = System.nanoTime();
            byte[] buffer = new byte[BUFFER_SIZE];
            updateTitle(i18n.get("modDeltaTask.preparing"));
            // Both phases report progress against the number of target files, so the bar continues
            // from the prepare phase into the apply phase.
            updateProgress(0, manifest.targetFiles().size());
            Files.createDirectory(stagedModPath);

            // Returns how many files were hard-linked, for the log line below.
            int linkedFiles = prepareUnchangedFiles(currentPath, stagedModPath, manifest, buffer);
            long prepareFinishedAt = System.nanoTime();
            updateTitle(i18n.get("modDeltaTask.applying"));
            applyChangedFiles(deltaArchivePath, manifest, stagedModPath, buffer);
            long applyFinishedAt = System.nanoTime();
            updateTitle(i18n.get("modDeltaTask.finishing"));
            // Only after every staged file has passed its hash check does the installed directory
            // get replaced.
            replaceInstalledDirectory(currentPath, targetModPath, stagedModPath);
            updateProgress(1, 1);

            long commitFinishedAt = System.nanoTime();
            log.info("Installed mod delta {} -> {}: {} files, {} changed, {} linked; prepare {} ms, apply {} ms, "
                            + "commit {} ms", baseUid, targetUid, manifest.targetFiles().size(),
                    manifest.changedFiles().size(), linkedFiles,
                    (prepareFinishedAt - prepareStartedAt) / 1_000_000,
                    (applyFinishedAt - prepareFinishedAt) / 1_000_000,
                    (commitFinishedAt - applyFinishedAt) / 1_000_000);
        } finally {
            // The disk lock is freed first. After a successful swap the staged mod has moved away,
            // so normally only the empty staging directory is deleted here; a cleanup failure is
            // only logged.
            ResourceLocks.freeDiskLock();
            try {
                FileSystemUtils.deleteRecursively(stagingDirectory);
            } catch (IOException e) {
                log.warn("Could not remove mod delta staging directory {}", stagingDirectory, e);
            }
        }
    }

    /**
     * Every entry name goes through normalizeArchivePath, so one unsafe name anywhere rejects the
     * whole archive. Both "__gaf_delta__\manifest.json" and the slash form normalize to
     * MANIFEST_PATH; if both are present the count is 2 and the archive is refused.
     */
    private Manifest readManifest(Path deltaArchivePath) throws IOException {
        try (ZipFile archive = new ZipFile(deltaArchivePath.toFile())) {
            ZipEntry manifestEntry = null;
            int manifestEntryCount = 0;
            for (Enumeration<? extends ZipEntry> entries = archive.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                if (MANIFEST_PATH.equals(normalizeArchivePath(entry.getName()))) {
                    manifestEntry = entry;
                    manifestEntryCount++;
                }
            }
            if (manifestEntry == null || manifestEntryCount != 1 || manifestEntry.isDirectory()) {
                throw new IOException("Delta manifest is missing");
            }

            JsonNode json;
            try (InputStream input = archive.getInputStream(manifestEntry)) {
                json = objectMapper.readTree(input);
            }
            if (!MANIFEST_FORMAT.equals(requiredText(json, "format"))) {
                throw new IOException("Unsupported mod delta format");
            }
            String manifestBaseUid = requiredText(json, "baseUid");
            String manifestTargetUid = requiredText(json, "targetUid");
            String rootDirectory = requiredText(json, "rootDirectory");
            // The root must be a single safe path segment, such as "MyMod"; "a/b" is rejected.
            if (!isSafeArchivePath(rootDirectory) || rootDirectory.contains("/")) {
                throw new IOException("Invalid mod root directory in delta manifest");
            }

            List<ManifestFile> targetFiles = new ArrayList<>();
            Set<String> targetPaths = new HashSet<>();
            // Each target file needs a non-negative integral size, a lowercase SHA-256, and a
            // unique path under the root. With root "MyMod", "MyMod/lua/a.lua" passes, while
            // "MyMod" itself and "MyModX/a" fail.
            for (JsonNode node : requiredArray(json, "targetFiles")) {
                JsonNode sizeNode = node.get("size");
                if (sizeNode == null || !sizeNode.isIntegralNumber() || sizeNode.asLong() < 0) {
                    throw new IOException("Invalid file size in delta manifest");
                }
                String path = requiredText(node, "path");
                String sha256 = requiredText(node, "sha256");
                if (!isPathInsideRoot(path, rootDirectory) || !SHA256_PATTERN.matcher(sha256).matches()
                        || !targetPaths.add(path)) {
                    throw new IOException("Invalid target file in delta manifest: " + path);
                }
                targetFiles.add(new ManifestFile(path, sha256, sizeNode.asLong()));
            }

            List<String> changedFiles = readTextArray(json, "changedFiles");
            List<String> deletedFiles = readTextArray(json, "deletedFiles");
            Set<String> changedSet = new HashSet<>(changedFiles);
            Set<String> deletedSet = new HashSet<>(deletedFiles);
            // Changed paths must be unique and listed among the targets. Deleted paths must be
            // unique and absent from the targets. At least one target file is required.
            if (targetFiles.isEmpty() || changedSet.size() != changedFiles.size()
                    || deletedSet.size() != deletedFiles.size()
                    || changedFiles.stream().anyMatch(path -> !isPathInsideRoot(path, rootDirectory)
                    || !targetPaths.contains(path))
                    || deletedFiles.stream().anyMatch(path -> !isPathInsideRoot(path, rootDirectory)
                    || targetPaths.contains(path))) {
                throw new IOException("Invalid paths in delta manifest");
            }
            return new Manifest(manifestBaseUid, manifestTargetUid, rootDirectory, changedFiles, deletedFiles,
                    targetFiles);
        }
    }

    /**
     * Stages every target file that is not in the changed list. Each source file is checked in the
     * installed directory without following links: it must be a regular file with the declared
     * size. It is then hard-linked or copied into staging and hashed. Progress counts only these
     * unchanged files.
     */
    private int prepareUnchangedFiles(Path currentPath, Path stagedModPath, Manifest manifest,
                                      byte[] buffer) throws IOException {
        Set<String> changedFiles = new HashSet<>(manifest.changedFiles());
        // Caches directories whose safety is already proven; it is seeded with the mod root so the
        // recursion in checkSourceDirectory stops there.
        Set<Path> verifiedStableDirectories = new HashSet<>();
        verifiedStableDirectories.add(currentPath);
        Path canonicalCurrentPath = currentPath.toRealPath();
        Set<Path> createdStagingDirectories = new HashSet<>();
        createdStagingDirectories.add(stagedModPath);
        // After the first failed link, every remaining file is copied instead; links are not
        // retried.
        boolean hardLinksEnabled = true;
        int linkedFiles = 0;
        int processedFiles = 0;

        for (ManifestFile file : manifest.targetFiles()) {
            if (changedFiles.contains(file.path())) {
                continue;
            }
            Path currentFile = resolveManifestPath(currentPath, manifest.rootDirectory(), file.path());
            checkSourceDirectory(currentFile.getParent(), currentPath, canonicalCurrentPath, verifiedStableDirectories);
            BasicFileAttributes attributes = Files.readAttributes(currentFile, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            if (!attributes.isRegularFile() || attributes.size() != file.size()) {
                throw new IOException("Installed file verification failed: " + file.path());
            }
            Path stagedFile = resolveManifestPath(stagedModPath, manifest.rootDirectory(), file.path());
            // Creates each staging parent directory at most once per distinct path.
            if (createdStagingDirectories.add(stagedFile.getParent())) {
                Files.createDirectories(stagedFile.getParent());
            }
            boolean linkedFile = false;
            if (hardLinksEnabled) {
                try {
                    linkUnchangedFile(stagedFile, currentFile);
                    linkedFile = true;
                    linkedFiles++;
                } catch (IOException | UnsupportedOperationException e) {
                    hardLinksEnabled = false;
                    log.debug("Hard links unavailable for mod delta; copying unchanged files", e);
                }
            }
            // A linked file is read back through the staged link and its output discarded, only to
            // hash it. A copied file is written with CREATE_NEW, so an existing staged file causes
            // a failure instead of being overwritten.
            try (InputStream input = Files.newInputStream(linkedFile ? stagedFile : currentFile);
                 OutputStream output = linkedFile
                         ? OutputStream.nullOutputStream()
                         : Files.newOutputStream(stagedFile, StandardOpenOption.CREATE_NEW,
                         StandardOpenOption.WRITE)) {
                copyAndVerify(input, output, file, buffer);
            }
            processedFiles++;
            updateProgress(processedFiles, manifest.targetFiles().size());
        }
        return linkedFiles;
    }

    /**
     * Creates stagedFile as a hard link to currentFile; Files.createLink fails if stagedFile
     * already exists.
     */
    void linkUnchangedFile(Path stagedFile, Path currentFile) throws IOException {
        Files.createLink(stagedFile, currentFile);
    }

    /**
     * Walks from a file's parent up to the mod root. Each directory must lie lexically under the
     * root, be a real directory rather than a link, and have a real path under the root's real
     * path. For "MyMod/lua/ui/a.lua" it checks ui, then lua, then stops at the seeded root. A
     * directory is cached only after all its ancestors pass.
     */
    private void checkSourceDirectory(Path directory, Path currentPath, Path canonicalCurrentPath,
                                      Set<Path> verifiedStableDirectories) throws IOException {
        if (verifiedStableDirectories.contains(directory)) {
            return;
        }
        if (!directory.startsWith(currentPath) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
                || !directory.toRealPath().startsWith(canonicalCurrentPath)) {
            throw new IOException("Installed mod contains an unsafe directory: " + directory);
        }
        checkSourceDirectory(directory.getParent(), currentPath, canonicalCurrentPath, verifiedStableDirectories);
        verifiedStableDirectories.add(directory);
    }

    /**
     * Each archive entry other than the manifest must be a non-directory whose name is still
     * pending. Removing the name on first use makes a second entry with the same name fail as
     * unexpected.
     */
    private void applyChangedFiles(Path deltaArchivePath, Manifest manifest, Path stagedModPath,
                                   byte[] buffer) throws IOException {
        Set<String> pendingChangedFiles = new HashSet<>(manifest.changedFiles());
        Map<String, ManifestFile> targetFiles = new LinkedHashMap<>();
        manifest.targetFiles().forEach(file -> targetFiles.put(file.path(), file));

        try (ZipFile archive = new ZipFile(deltaArchivePath.toFile())) {
            for (Enumeration<? extends ZipEntry> entries = archive.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                String relativePath = normalizeArchivePath(entry.getName());
                if (MANIFEST_PATH.equals(relativePath)) {
                    continue;
                }
                if (entry.isDirectory() || !pendingChangedFiles.remove(relativePath)) {
                    throw new IOException("Unexpected file in delta archive: " + relativePath);
                }
                ManifestFile expectedFile = targetFiles.get(relativePath);
                // ZipEntry.getSize returns -1 when the size is unknown, which passes this check;
                // copyAndVerify still enforces the exact size.
                if (expectedFile == null || entry.getSize() > expectedFile.size()) {
                    throw new IOException("Invalid changed file in delta archive: " + relativePath);
                }
                Path destination = resolveManifestPath(stagedModPath, manifest.rootDirectory(), relativePath);
                // Parent directories may already exist from the prepare phase; createDirectories
                // tolerates that.
                Files.createDirectories(destination.getParent());
                try (InputStream input = archive.getInputStream(entry);
                     OutputStream output = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW,
                             StandardOpenOption.WRITE)) {
                    copyAndVerify(input, output, expectedFile, buffer);
                }
                // With 10 target files and 3 changed, the prepare phase ends at 7 of 10. The first
                // extracted file leaves 2 pending, giving 10 − 2 = 8 of 10, and the last reaches
                // 10 of 10.
                updateProgress(manifest.targetFiles().size() - pendingChangedFiles.size(),
                        manifest.targetFiles().size());
            }
        }
        if (!pendingChangedFiles.isEmpty()) {
            throw new IOException("Delta archive is missing changed files: " + pendingChangedFiles);
        }
    }

    /**
     * Streams input to output while hashing. For a declared size of 100 bytes read in 64-byte
     * chunks, the second read brings the total to 128 and throws before that chunk is written. A
     * partial file left in staging is removed when the staging directory is deleted.
     */
    private void copyAndVerify(InputStream input, OutputStream output, ManifestFile expectedFile,
                               byte[] buffer) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1;) {
            total += read;
            if (total > expectedFile.size()) {
                throw new IOException("File is larger than declared in the delta manifest: " + expectedFile.path());
            }
            output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
        }
        // Both the exact byte count and the lowercase hex digest must match the manifest entry.
        if (total != expectedFile.size() || !expectedFile.sha256().equals(HexFormat.of().formatHex(digest.digest()))) {
            throw new IOException("Delta file verification failed: " + expectedFile.path());
        }
    }

    /**
     * Renames the installed directory to a randomly named sibling backup, then moves the staged
     * mod into place. When the target equals the current path, the first move is what frees that
     * name. If the second move fails, the backup is moved back and the original exception is
     * rethrown, with any restore failure attached as suppressed.
     */
    private void replaceInstalledDirectory(Path currentPath, Path targetModPath, Path stagedModPath) throws IOException {
        Path modsDirectory = currentPath.getParent();
        Path backupPath = modsDirectory.resolve(".gaf-delta-backup-" + UUID.randomUUID());
        Files.move(currentPath, backupPath);
        try {
            Files.move(stagedModPath, targetModPath);
        } catch (IOException e) {
            try {
                Files.move(backupPath, currentPath);
            } catch (IOException restoreException) {
                e.addSuppressed(restoreException);
            }
            throw e;
        }
        try {
            // By this point the update is installed, so failing to delete the backup is only
            // logged.
            FileSystemUtils.deleteRecursively(backupPath);
        } catch (IOException e) {
            log.warn("Updated mod installed, but its old backup could not be removed: {}", backupPath, e);
        }
    }

    /**
     * Strips the root prefix and resolves the rest under the given base; callers pass either the
     * installed or the staged mod path. "MyMod/lua/a.lua" with root "MyMod" becomes
     * base/lua/a.lua, and a path equal to the root maps to the base itself.
     */
    private Path resolveManifestPath(Path stagedModPath, String rootDirectory, String manifestPath) throws IOException {
        if (!manifestPath.equals(rootDirectory) && !manifestPath.startsWith(rootDirectory + "/")) {
            throw new IOException("Delta path is outside the mod root: " + manifestPath);
        }
        String relativePath = manifestPath.length() == rootDirectory.length()
                ? ""
                : manifestPath.substring(rootDirectory.length() + 1);
        return safeResolve(stagedModPath, relativePath);
    }

    private Path safeResolve(Path parent, String relativePath) throws IOException {
        // normalize() folds "." and ".." segments before the prefix check, so a path like
        // "a/../../x" fails here; the check is lexical and does not resolve links.
        Path targetPath = parent.resolve(relativePath).normalize();
        if (!targetPath.startsWith(parent.normalize())) {
            throw new IOException("Path escapes the mods directory");
        }
        return targetPath;
    }

    private String normalizeArchivePath(String path) throws IOException {
        // Backslashes become slashes first, so "lua\a.lua" is checked and matched as "lua/a.lua".
        String normalizedPath = path.replace('\\', '/');
        if (!isSafeArchivePath(normalizedPath)) {
            throw new IOException("Unsafe path in delta archive: " + path);
        }
        return normalizedPath;
    }

    private boolean isSafeArchivePath(String path) {
        // Rejects empty names, absolute paths, doubled or trailing slashes, any backslash left in
        // the path, colons such as drive prefixes, and NUL characters; the loop below also rejects
        // "." and ".." segments.
        if (path == null || path.isBlank() || path.startsWith("/") || path.contains("//") || path.endsWith("/")
                || path.contains("\\") || path.contains(":") || path.indexOf('\0') >= 0) {
            return false;
        }
        for (String segment : path.split("/")) {
            if (segment.isBlank() || ".".equals(segment) || "..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    private boolean isPathInsideRoot(String path, String rootDirectory) {
        // The trailing slash excludes both the root itself and sibling names that merely share its
        // prefix.
        return isSafeArchivePath(path) && path.startsWith(rootDirectory + "/");
    }

    /**
     * Every element of the array must be a JSON string; a number or object fails the whole
     * manifest.
     */
    private List<String> readTextArray(JsonNode parent, String name) throws IOException {
        List<String> values = new ArrayList<>();
        for (JsonNode node : requiredArray(parent, name)) {
            if (!node.isTextual()) {
                throw new IOException("Invalid delta manifest field: " + name);
            }
            values.add(node.textValue());
        }
        return values;
    }

    private JsonNode requiredArray(JsonNode parent, String name) throws IOException {
        JsonNode node = parent.get(name);
        if (node == null || !node.isArray()) {
            throw new IOException("Missing delta manifest array: " + name);
        }
        return node;
    }

    /**
     * Blank strings count as missing, so every required text field has at least one non-whitespace
     * character.
     */
    private String requiredText(JsonNode parent, String name) throws IOException {
        JsonNode node = parent.get(name);
        if (node == null || !node.isTextual() || node.textValue().isBlank()) {
            throw new IOException("Missing delta manifest field: " + name);
        }
        return node.textValue();
    }

    /**
     * Validated contents of the manifest; readManifest enforces path uniqueness and membership
     * before constructing it.
     */
    private record Manifest(String baseUid, String targetUid, String rootDirectory, List<String> changedFiles,
                            List<String> deletedFiles, List<ManifestFile> targetFiles) {}

    /**
     * One expected file: its manifest path, lowercase SHA-256 hex digest, and exact byte size.
     */
    private record ManifestFile(String path, String sha256, long size) {}

    public void setUrl(URL url) {
        this.url = url;
    }

    public void setBaseModPath(Path baseModPath) {
        this.baseModPath = baseModPath;
    }

    public void setBaseUid(String baseUid) {
        this.baseUid = baseUid;
    }

    public void setTargetUid(String targetUid) {
        this.targetUid = targetUid;
    }
}
