/*
 * Downloads the client update installer described by an UpdateInfo into the cache's "update"
 * directory, checks it against an MD5 published next to it, and stores its path in preferences so
 * a later task can reuse it. call() first drops a remembered installer that no longer fits, then
 * makes one download attempt and, when retryDownload is set, up to ten more, picking the primary
 * or fallback URL from the parity of downloadAttempt. setUpdateInfo must run before call(), since
 * downloadUpdate reads updateInfo without a null check. Each download writes to a temp file while
 * holding the shared download lock, and the file is moved into place only after its checksum
 * matches.
 */
package com.alnofen.client.update;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.config.WebClientConfigurer;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.io.ChecksumMismatchException;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.CompletableTask;
import com.alnofen.client.task.ResourceLocks;
import com.alnofen.client.util.URIUtil;
import com.alnofen.commons.io.ByteCountListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Slf4j
@Scope("prototype")
@Component
public class DownloadUpdateTask extends CompletableTask<Path> {
    private final I18n i18n;
    private final PreferencesService preferencesService;
    private final ClientProperties clientProperties;
    private final WebClientConfigurer webClientConfigurer;

    /**
     * Set only after a checksum match, restored from preferences in the constructor, and cleared
     * by discardUnusableCachedInstaller or by setRetryDownload(true).
     */
    public Path downloadedFile = null;
    boolean retryDownload = false;
    /**
     * Its parity chooses the source in downloadUpdate: even means the primary URL and odd means
     * the fallback URL.
     */
    int downloadAttempt = 0;
    private UpdateInfo updateInfo;

    @Inject
    public DownloadUpdateTask(I18n i18n, PreferencesService preferencesService, ClientProperties clientProperties, WebClientConfigurer webClientConfigurer) {
        super(Priority.MEDIUM);
        this.i18n = i18n;
        this.preferencesService = preferencesService;
        this.clientProperties = clientProperties;
        this.webClientConfigurer = webClientConfigurer;
        // The stored path may be stale or belong to another version, so call() and setUpdateInfo
        // check it again before it is trusted.
        if (preferencesService.getPreferences().getClientUpdateDownloadedFile() != null) {
            this.downloadedFile = Path.of(preferencesService.getPreferences().getClientUpdateDownloadedFile());
        }
    }

    @Override
    protected Path call() throws Exception {
        // This must run before the early return, so that a missing or mismatched cached file leads
        // to a fresh download instead of being returned.
        discardUnusableCachedInstaller();
        if (downloadedFile != null) {
            updateProgress(1, 1);
            return downloadedFile;
        }
        updateTitle(i18n.get("clientUpdateDownloadTask.title"));
        // Holds the most recent exception, so the error thrown at the end comes from the last
        // failed attempt.
        Exception lastFailure = null;
        try {
            downloadUpdate((workDone, totalWork) -> updateProgress(workDone, totalWork));
        } catch (Exception e) {
            lastFailure = e;
            log.warn("Не удалось установить обновление", e);
        }
        int retryCount = 0;
        // Runs only when retries were requested and stops at the first success, so at most 11
        // downloads happen in total.
        while (retryDownload && downloadedFile == null && retryCount < 10) {
            retryCount++;
            try {
                downloadUpdate((workDone, totalWork) -> updateProgress(workDone, totalWork));
            } catch (Exception e) {
                lastFailure = e;
                log.warn("Не удалось установить обновление", e);
            }
            downloadAttempt++;
        }
        // Throws the last download error if there was one, and otherwise an IOException, so
        // callers never receive a null path.
        if (downloadedFile == null) {
            if (lastFailure != null) throw lastFailure;
            throw new IOException("Update download finished without a file");
        }
        return downloadedFile;
    }

    public Path downloadUpdate(ByteCountListener progressListener) throws Exception {
        URL url = updateInfo.getUrl();
        // Odd attempts use the fallback URL
        if (downloadAttempt % 2 == 1) {
            url = updateInfo.getFallbackUrl();
        }
        // The chosen URL is passed through URIUtil.rewriteUrlIfNecessary, and the ".md5" address
        // below is derived from the rewritten form.
        url = new URL(URIUtil.rewriteUrlIfNecessary(url.toString(), clientProperties, webClientConfigurer));
        Path updateDirectory = preferencesService.getPreferences().getData().getCacheDirectory().resolve("update");
        Path targetFile = updateDirectory.resolve(updateInfo.getFileName());
        Files.createDirectories(targetFile.getParent());
        // The temp file is created in the target's own directory, so the final move never crosses
        // directories.
        Path tempFile = Files.createTempFile(targetFile.getParent(), "update", null);
        // Taken before the connection opens and released in the finally block, even when opening
        // or reading fails.
        ResourceLocks.acquireDownloadLock();
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);

        try (InputStream inputStream = connection.getInputStream();
             OutputStream outputStream = Files.newOutputStream(tempFile)) {
            // getContentLengthLong returns -1 when the server sends no length, so the size from
            // the update info remains the progress total.
            long total = updateInfo.getSize();
            long responseLength = connection.getContentLengthLong();
            if (responseLength > 0) {
                total = responseLength;
            }

            try (InputStream in = new BufferedInputStream(inputStream);
                 OutputStream out = new BufferedOutputStream(outputStream)) {
                byte[] buffer = new byte[131072];
                long written = 0;
                long lastUiAt = System.currentTimeMillis();
                long lastUiBytes = 0;
                int read;
                // A cancelled task leaves the loop early, but the file is still checksummed below.
                while ((read = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, read);
                    written += read;
                    long now = System.currentTimeMillis();
                    // Progress and speed are reported at most once per 500 ms. For example,
                    // 5,242,880 bytes in 500 ms gives 10,485,760 B/s, which is shown as "10.00
                    // MB/s".
                    if (now - lastUiAt >= 500) {
                        long bytesSinceLast = written - lastUiBytes;
                        // Clamped to at least 1 ms so the division can never be by zero.
                        long durationMs = Math.max(1, now - lastUiAt);
                        double speedBytesPerSecond = (double) bytesSinceLast / durationMs * 1000.0;
                        if (progressListener != null) progressListener.updateBytesProcessed(written, total);
                        updateMessage(String.format("%.2f MB/s", Math.max(0, speedBytesPerSecond / (1024.0 * 1024.0))));
                        lastUiAt = now;
                        lastUiBytes = written;
                    }
                }
                // When no total is known, -1 work done is reported instead of a byte count.
                if (progressListener != null) {
                    if (total > 0) progressListener.updateBytesProcessed(written, total);
                    else updateProgress(-1, 1);
                }
            }

            URL md5Url = new URL(url.toExternalForm() + ".md5");
            URLConnection md5Connection = md5Url.openConnection();
            md5Connection.setConnectTimeout(15_000);
            md5Connection.setReadTimeout(30_000);
            String firstLine;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(md5Connection.getInputStream(), StandardCharsets.UTF_8))) {
                firstLine = reader.readLine();
            }
            if (firstLine == null || firstLine.isBlank()) throw new IOException("MD5 файл пустой: " + md5Url);
            String expectedMd5 = firstLine.split("\\s+")[0].trim();
            String checksum;
            try (InputStream is = Files.newInputStream(tempFile)) {
                checksum = DigestUtils.md5Hex(is).toLowerCase();
            }
            if (!Objects.equals(expectedMd5, checksum)) throw new ChecksumMismatchException(url, checksum, expectedMd5);

            // Replaces any older installer with the same name; the temp file is moved only after
            // its checksum has matched.
            Files.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
            downloadedFile = targetFile;
            updateProgress(1, 1);
            updateMessage("");
            // Persisting the path lets a later task's constructor pick up the verified installer
            // without downloading it again.
            preferencesService.getPreferences().setClientUpdateDownloadedFile(downloadedFile.toString());
            preferencesService.store();
        } finally {
            ResourceLocks.freeDownloadLock();
            try {
                // After a successful move the temp file no longer exists, so this only removes
                // partial or rejected downloads.
                Files.deleteIfExists(tempFile);
            } catch (IOException e) {
                log.warn("Не удалось удалить временный файл: " + tempFile.toAbsolutePath(), e);
            }
        }
        return downloadedFile;
    }

    public void setUpdateInfo(UpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
        // A previously cached installer is kept only if it fits the new update info.
        discardUnusableCachedInstaller();
    }

    public void setRetryDownload(boolean retryDownload) {
        this.retryDownload = retryDownload;
        if (retryDownload) {
            // Forces call() to download again instead of returning the remembered installer.
            downloadedFile = null;
        }
    }

    private void discardUnusableCachedInstaller() {
        if (downloadedFile == null) {
            return;
        }
        // The cached file is kept only if update info is set, its file name equals the expected
        // one, and it still exists as a regular file.
        if (updateInfo == null
                || !downloadedFile.getFileName().toString().equals(updateInfo.getFileName())
                || !Files.isRegularFile(downloadedFile)) {
            downloadedFile = null;
        }
    }
}
