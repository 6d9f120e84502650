/*
 * Downloads the game archive into an empty, validated target directory and unpacks it there, as a
 * background task. call() checks the destination, then makes up to DOWNLOAD_ATTEMPTS tries to fill
 * a temporary zip. When the server answers 206 it resumes from the partial file's length with HTTP
 * Range requests, and otherwise it restarts from zero. A finished download is checked against its
 * expected length and opened as a zip before Unzipper extracts it with byte-based progress. The
 * download lock is held from the first attempt to the end and the disk lock only during
 * extraction, and the temp zip is deleted on every exit path.
 */
package com.alnofen.client.game;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.config.WebClientConfigurer;
import com.alnofen.client.game.error.GameLaunchException;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.CompletableTask;
import com.alnofen.client.task.ResourceLocks;
import com.alnofen.client.util.ProgressInputStream;
import com.alnofen.client.util.URIUtil;
import com.alnofen.commons.io.Unzipper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so targetDirectory is per task.
 * setTargetDirectory must be called before the task runs, because call() uses the field without a
 * null check.
 */
@Slf4j
@Component
@Scope("prototype")
public class DownloadGameTask extends CompletableTask<Path> {

    private final I18n i18n;
    private final PreferencesService preferencesService;
    private final ClientProperties clientProperties;
    private final WebClientConfigurer webClientConfigurer;

    /**
     * call() validates this path and creates it if absent. It holds the temporary zip and receives
     * the extracted files, and it is returned as the task result.
     */
    private Path targetDirectory;

    /**
     * All attempts share one temp file, so every retry resumes from whatever bytes earlier
     * attempts left on disk.
     */
    private static final int DOWNLOAD_ATTEMPTS = 15;
    private static final int CONNECT_TIMEOUT_MS = 15000; // per attempt
    private static final int READ_TIMEOUT_MS = 45000; // per attempt
    /**
     * The delay after attempt n is RETRY_BASE_DELAY_MS * n, capped at RETRY_MAX_DELAY_MS: 2 s
     * after attempt 1, 10 s after attempt 5, and 20 s from attempt 10 on.
     */
    private static final long RETRY_BASE_DELAY_MS = 2000L; // linear backoff
    private static final long RETRY_MAX_DELAY_MS = 20000L; // cap backoff to 20s

    @Inject
    public DownloadGameTask(I18n i18n,
                            PreferencesService preferencesService,
                            ClientProperties clientProperties,
                            WebClientConfigurer webClientConfigurer) {
        super(Priority.MEDIUM);
        this.i18n = i18n;
        this.preferencesService = preferencesService;
        this.clientProperties = clientProperties;
        this.webClientConfigurer = webClientConfigurer;
    }

    public void setTargetDirectory(Path targetDirectory) {
        this.targetDirectory = targetDirectory;
    }

    @Override
    protected Path call() throws Exception {
        //checks that targetDirectory is a valid game location
        final String locationProblem = preferencesService.isGamePathLocationValidWithErrorMessage(targetDirectory);
        // A non-null result is the reason the location is rejected, and the exception carries it.
        if (locationProblem != null) {
            throw new GameLaunchException("Invalid game download destination", null, locationProblem);
        }

        //checks that targetDirectory is an empty directory
        if (Files.isDirectory(targetDirectory)) {
            // Only an existing directory is checked; a missing one is created further down. The
            // listing stream holds an open directory handle, hence try-with-resources, and findAny
            // stops at the first entry.
            try (Stream<Path> contents = Files.list(targetDirectory)) {
                if (contents.findAny().isPresent()) {
                    throw new GameLaunchException("Game download destination is not empty", null, "gamePath.download.notEmpty", targetDirectory);
                }
            }
        }

        updateTitle(i18n.get("missingGamePath.download.taskTitle"));

        String downloadUrl = clientProperties.getForgedAlliance().getGameDownloadUrl();
        // A blank or absent URL fails before any directory or file is created.
        if (downloadUrl == null || downloadUrl.isBlank()) {
            throw new IllegalStateException("Game download URL is not configured");
        }

        downloadUrl = URIUtil.rewriteUrlIfNecessary(downloadUrl, clientProperties, webClientConfigurer);

        final URL url = new URL(downloadUrl);
        Files.createDirectories(targetDirectory);
        // The temp zip sits inside targetDirectory, so it is there during extraction. The outer
        // finally deletes it whatever happens.
        final Path tempFile = Files.createTempFile(targetDirectory, "game", ".zip");
        log.info("Downloading game from {} to {}", url, tempFile);

        // The lock is acquired before the try, so the finally only releases a lock that was
        // actually obtained.
        ResourceLocks.acquireDownloadLock();
        try {
            // expectedSize and expectedEtag learned from earlier responses are reused when later
            // attempts resume. written tracks the bytes on disk so the error path can compare it
            // with the real file size.
            Exception lastError = null;
            long expectedSize = -1L;
            long written = -1L;
            String expectedEtag = null;

            for (int attempt = 1; attempt <= DOWNLOAD_ATTEMPTS; attempt++) {
                HttpURLConnection httpConn = null;
                long tStart = System.currentTimeMillis();
                try {
                    // Resume from current partial length if exists
                    long existingLen = Files.exists(tempFile) ? Files.size(tempFile) : 0L;
                    // A non-empty temp file at this point can only come from an earlier failed
                    // attempt.
                    if (existingLen > 0) {
                        log.info("Download attempt {}/{} starting with partial file size: {} bytes", attempt, DOWNLOAD_ATTEMPTS, existingLen);
                    } else {
                        log.info("Download attempt {}/{} starting (no partial file)", attempt, DOWNLOAD_ATTEMPTS);
                    }

                    updateMessage(String.format("Connecting… attempt %d/%d", attempt, DOWNLOAD_ATTEMPTS));

                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    conn.setReadTimeout(READ_TIMEOUT_MS);

                    boolean resuming = false;

                    // A Range header asks for the remainder: 1048576 bytes on disk gives "Range:
                    // bytes=1048576-". If-Range is added once an ETag was seen, so a server whose
                    // content changed sends a full 200 body instead of a mismatched tail.
                    if (existingLen > 0 && conn instanceof HttpURLConnection) {
                        HttpURLConnection httpConnection = (HttpURLConnection) conn;
                        httpConnection.setRequestProperty("Range", "bytes=" + existingLen + "-");
                        if (expectedEtag != null) {
                            httpConnection.setRequestProperty("If-Range", expectedEtag);
                        }
                    }

                    if (conn instanceof HttpURLConnection httpResponse) {
                        httpConn = httpResponse;

                        // getResponseCode sends the request. A timeout here lands in the catch and
                        // counts as a failed attempt.
                        int resp = httpResponse.getResponseCode();
                        long latency = System.currentTimeMillis() - tStart;
                        String etag = httpResponse.getHeaderField("ETag");
                        // Only the first non-blank ETag is kept, so later attempts validate
                        // against the version the partial file started from.
                        if (expectedEtag == null && etag != null && !etag.isBlank()) {
                            expectedEtag = etag;
                        }
                        log.info("Download attempt {}/{}: response HTTP {} after {} ms (Content-Length={}, Content-Range='{}', ETag='{}')",
                                attempt, DOWNLOAD_ATTEMPTS, resp, latency,
                                httpResponse.getContentLengthLong(),
                                httpResponse.getHeaderField("Content-Range"),
                                etag);
                        // 206 means the server honoured the Range and the body is the tail to
                        // append.
                        if (resp == HttpURLConnection.HTTP_PARTIAL) {
                            resuming = true;
                            String cr = httpResponse.getHeaderField("Content-Range");
                            long startOffset = parseContentRangeStart(cr);
                            // A negative start means the header was missing or unparseable, and
                            // that is tolerated. A different start would misalign the file, so the
                            // attempt fails and the catch block empties the partial file.
                            if (startOffset >= 0 && startOffset != existingLen) {
                                throw new IOException(String.format("Invalid resume offset (local=%d, server=%d, contentRange=%s)", existingLen, startOffset, cr));
                            }
                            log.info("Resuming download at byte {} (Content-Range start={})", existingLen, startOffset);
                            // The total comes after the last slash: "bytes 1000-4999/5000" gives
                            // 5000. A "*" or other non-number is ignored and the previous value
                            // stays.
                            if (cr != null) {
                                int slash = cr.lastIndexOf('/');
                                if (slash >= 0 && slash + 1 < cr.length()) {
                                    try {
                                        expectedSize = Long.parseLong(cr.substring(slash + 1).trim());
                                    } catch (NumberFormatException ignored) {}
                                }
                            }
                            long len = httpResponse.getContentLengthLong();
                            // With no total, the fallback is existing bytes plus this response's
                            // length, e.g. 1000 + 4000 = 5000.
                            if (expectedSize <= 0 && len > 0) expectedSize = existingLen + len;
                        } else {
                            // Any other status, including 200 after a Range request, is treated as
                            // a full body and rewritten from byte 0. expectedSize becomes -1 when
                            // no Content-Length is sent, which disables the size check below.
                            if (existingLen > 0) {
                                log.warn("Server did not resume download (HTTP {}), restarting from scratch", resp);
                            }
                            existingLen = 0L;
                            expectedSize = httpResponse.getContentLengthLong();
                        }
                    } else {
                        // Non-HTTP connections have no Range support, so they always start from
                        // zero.
                        if (existingLen > 0) {
                            log.warn("Non-HTTP connection, cannot resume; restarting from scratch");
                        }
                        existingLen = 0L;
                        expectedSize = conn.getContentLengthLong();
                    }

                    updateMessage(String.format("%s %d/%d", resuming ? "Resuming" : (attempt == 1 ? "Downloading" : "Retry"), attempt, DOWNLOAD_ATTEMPTS));

                    // A value of -1 keeps the progress bar indeterminate below.
                    long totalBytes = expectedSize > 0 ? expectedSize : -1L;
                    // 1) Download attempt with progress and flush
                    try (InputStream in = new BufferedInputStream(conn.getInputStream(), 1024 * 1024); OutputStream out = new BufferedOutputStream(Files.newOutputStream(tempFile,
                            StandardOpenOption.CREATE, existingLen > 0 ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING), 1024 * 1024)) {
                        // The output was opened with APPEND to continue a resumed file, or
                        // TRUNCATE_EXISTING to discard stale bytes on a restart. CREATE covers a
                        // missing file.
                        byte[] buffer = new byte[1024 * 1024];
                        int read;
                        // written starts at the bytes already kept, so progress and the final
                        // length check count the whole file, not just this attempt.
                        written = existingLen;
                        long lastUiTs = System.currentTimeMillis();
                        long lastUiBytes = written;
                        
                        // Flush periodically so the partial file keeps up with the written bytes
                        long lastFlushTs = System.currentTimeMillis();
                        final long FLUSH_INTERVAL_MS = 1000L; // Flush every second
                        
                        while ((read = in.read(buffer)) != -1) {
                            // Cancellation is checked once per buffer and raised as
                            // InterruptedException, which the catch rethrows instead of retrying.
                            if (isCancelled()) {
                                throw new InterruptedException("Download cancelled");
                            }
                            out.write(buffer, 0, read);
                            written += read;

                            // Periodic flush to disk
                            long nowTs = System.currentTimeMillis();
                            // Flushing about once a second keeps the partial file close to
                            // written, so a broken attempt leaves most received bytes for the next
                            // Range request. written is then resynced to the real size.
                            if (nowTs - lastFlushTs >= FLUSH_INTERVAL_MS) {
                                out.flush();
                                lastFlushTs = nowTs;
                                
                                // Verify file size matches what we've written
                                long actualFileSize = Files.size(tempFile);
                                if (actualFileSize != written) {
                                    log.warn("File size mismatch after flush: written={}, actual={}, correcting...", written, actualFileSize);
                                    written = actualFileSize;
                                }
                            }
                            
                            // Update UI frequency
                            if (nowTs - lastUiTs >= 500L) {
                                // Speed is the byte delta over elapsed time: 5242880 bytes in 500
                                // ms gives 10485760 B/s, shown as 10.00 MB/s. dms is at least 1 to
                                // avoid dividing by zero.
                                long dBytes = written - lastUiBytes;
                                long dms = Math.max(1L, (nowTs - lastUiTs));
                                double bps = (dBytes / (double) dms) * 1000.0;

                                if (totalBytes > 0) {
                                    updateProgress(written, totalBytes);
                                } else {
                                    updateProgress(-1, 1);
                                }

                                updateMessage(String.format("%.2f MB/s (attempt %d/%d)",
                                        Math.max(0.0, bps / (1024.0 * 1024.0)), attempt, DOWNLOAD_ATTEMPTS));
                                lastUiTs = nowTs;
                                lastUiBytes = written;
                            }
                        }
                        
                        // Final flush to ensure all data is written
                        out.flush();
                    }

                    // Verify final file size matches what we expect to have written
                    long finalFileSize = Files.size(tempFile);
                    // The size on disk, not the counter, is trusted for the length check and for
                    // the next resume offset.
                    if (finalFileSize != written) {
                        log.warn("File size mismatch after download: written={}, actual={}, using actual size", written, finalFileSize);
                        written = finalFileSize;
                    }

                    // A body that ends early without an exception fails here as EOFException. The
                    // next attempt then resumes with a Range request from the bytes on disk.
                    if (expectedSize > 0 && written != expectedSize) {
                        throw new EOFException(String.format("Download incomplete: %d/%d bytes", written, expectedSize));
                    }

                    // A matching size does not prove the archive is intact, so validateZip opens
                    // it. Any failure it throws is retried like a network error.
                    updateMessage("Verifying download…");
                    // 2) Final ZIP validation before extraction (catches truncation or zip errors)
                    validateZip(tempFile);

                    if (expectedSize > 0) {
                        updateProgress(expectedSize, expectedSize);
                    }
                    updateMessage("");
                    log.info("Download finished, size: {} (expected: {})", Files.size(tempFile), expectedSize);

                    // Success path ends here
                    lastError = null;
                    // lastError is cleared so the check after the loop lets extraction proceed.
                    break;

                } catch (Exception ex) {
                    // Cancellation or interruption ends the task at once instead of using up
                    // retries. The outer finally still frees the lock and deletes the temp file.
                    if (ex instanceof InterruptedException || isCancelled()) {
                        throw ex;
                    }
                    lastError = ex;
                    
                    // Verify current file size before retry
                    long currentFileSize = Files.exists(tempFile) ? Files.size(tempFile) : 0L;
                    // The written > 0 condition skips the comparison when nothing was counted yet.
                    if (currentFileSize != written && written > 0) {
                        log.warn("File size mismatch after error: written={}, actual={}, will resume from actual size", written, currentFileSize);
                        written = currentFileSize;
                    }
                    
                    long latency = System.currentTimeMillis() - tStart;
                    // Timeouts are expected on slow links and logged at info level; other failures
                    // are logged as warnings.
                    if (ex instanceof SocketTimeoutException) {
                        log.info("Download attempt {}/{} timed out after {} ms (read timeout {} ms), will resume from byte {}",
                                attempt, DOWNLOAD_ATTEMPTS, latency, READ_TIMEOUT_MS, currentFileSize);
                    } else {
                        log.warn("Download attempt {}/{} failed after {} ms (written={}, actual={}, expected={}): {}", 
                                attempt, DOWNLOAD_ATTEMPTS, latency, written, currentFileSize, expectedSize, ex.toString());
                    }

                    // After an offset mismatch the partial file is emptied, so the next attempt
                    // sends no Range header and downloads from zero. The check matches the message
                    // prefix thrown above, so both strings must change together.
                    if (ex instanceof IOException && ex.getMessage() != null && ex.getMessage().startsWith("Invalid resume offset")) {
                        try {
                            Files.newOutputStream(tempFile, StandardOpenOption.TRUNCATE_EXISTING).close();
                        } catch (Exception ignored) {}
                    }

                    // There is no delay after the final attempt; the loop ends and lastError is
                    // thrown.
                    if (attempt < DOWNLOAD_ATTEMPTS && !isCancelled()) {
                        long sleep = Math.min(RETRY_MAX_DELAY_MS, RETRY_BASE_DELAY_MS * attempt);
                        // Integer division shows whole seconds, at least 1.
                        updateMessage(String.format("Reconnecting in %ds (attempt %d/%d)…", Math.max(1, sleep / 1000), attempt + 1, DOWNLOAD_ATTEMPTS));
                        try {
                            Thread.sleep(sleep);
                        } catch (InterruptedException ie) {
                            // The interrupt flag is restored before rethrowing so code further up
                            // still sees the interruption.
                            Thread.currentThread().interrupt();
                            throw ie;
                        }
                    }
                } finally {
                    // Disconnecting releases the connection after every attempt, on success and
                    // failure alike.
                    if (httpConn != null) {
                        try { httpConn.disconnect(); } catch (Exception ignored) {}
                    }
                }
            }

            // lastError is non-null here only when every attempt failed, and the last failure
            // becomes the task's exception.
            if (lastError != null) {
                throw lastError;
            }

            // 3) Unzip with progress by bytes consumed
            updateTitle(i18n.get("missingGamePath.download.unzipping", targetDirectory));
            updateMessage(i18n.get("missingGamePath.download.unzippingShort"));
            updateProgress(-1, 1);

            // Extraction also takes the disk lock, released in its own finally before the download
            // lock is freed.
            ResourceLocks.acquireDiskLock();
            try (InputStream raw = Files.newInputStream(tempFile)) {
                long totalSize = Files.size(tempFile);
                log.info("Starting unzip of {} ({} bytes) to {}", tempFile, totalSize, targetDirectory);
                // A single-element array lets the lambda update the timestamp, since captured
                // locals must be effectively final.
                long[] lastUiTs = {System.currentTimeMillis()};
                // The callback's count is measured against the zip's size, so progress shows how
                // far through the archive Unzipper has read. Updates are throttled to one per 250
                // ms.
                try (InputStream in = new ProgressInputStream(raw, readTotal -> {
                    long now = System.currentTimeMillis();
                    if (now - lastUiTs[0] >= 250L) {
                        if (totalSize > 0) {
                            updateProgress(readTotal, totalSize);
                        } else {
                            updateProgress(-1, 1);
                        }
                        updateMessage(i18n.get("missingGamePath.download.unzippingShort"));
                        lastUiTs[0] = now;
                    }
                })) {
                    Unzipper.from(in).to(targetDirectory).unzip();
                }
            } finally {
                ResourceLocks.freeDiskLock();
            }

            log.info("Game installation completed in: {}", targetDirectory);
            return targetDirectory;
        } finally {
            // This runs on every exit. A failed delete is only logged, so it cannot replace the
            // result or the original exception.
            ResourceLocks.freeDownloadLock();
            try {
                Files.deleteIfExists(tempFile);
            } catch (Exception ex) {
                log.warn("Could not delete temp file: {}", tempFile, ex);
            }
        }
    }

    /**
     * Returns the first byte position of a Content-Range value: "bytes 1000-4999/5000" gives 1000.
     * It returns -1 for null, for no dash, or for a non-numeric start. The dash search begins at
     * the first space, and with no space the whole prefix before the first dash is parsed.
     */
    private static long parseContentRangeStart(String headerValue) {
        if (headerValue == null) return -1L;
        int space = headerValue.indexOf(' ');
        int dash = headerValue.indexOf('-', Math.max(0, space));
        if (dash < 0) return -1L;
        String num = headerValue.substring(space >= 0 ? space + 1 : 0, dash).trim();
        try {
            return Long.parseLong(num);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Opening with ZipFile parses the central directory at the end of the archive, so a truncated
     * download throws here. Walking the entries and opening the last entry's stream checks the
     * entry table. Entry data is not decompressed, so damaged contents would only surface during
     * extraction.
     */
    private static void validateZip(Path zipFile) throws IOException {
        try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zipFile.toFile())) {
            java.util.Enumeration<? extends java.util.zip.ZipEntry> en = zf.entries();
            // Just iterate through entries to force central directory parse
            java.util.zip.ZipEntry last = null;
            while (en.hasMoreElements()) {
                last = en.nextElement();
            }
            // Try to open the last entry if any
            if (last != null) {
                InputStream is = zf.getInputStream(last);
                if (is != null) is.close();
            }
        }
    }
}
