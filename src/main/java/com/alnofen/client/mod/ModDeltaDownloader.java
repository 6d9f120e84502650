/*
 * Streams a mod delta from a URL into a local file, reports progress as bytes arrive, and may
 * retry once on a paired host. download runs downloadOnce; on an IOException it asks alternate for
 * the swapped host and canRetry whether the error qualifies. If the second attempt also fails, the
 * first error is attached to it as suppressed. Connections come from an injectable
 * ConnectionFactory, defaulting to URL.openConnection.
 */
package com.alnofen.client.mod;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

@Slf4j
final class ModDeltaDownloader {
    /**
     * Applied to each attempt separately; the read timeout limits each blocking read, not the
     * whole transfer.
     */
    static final int CONNECT_TIMEOUT_MS = 10_000;
    static final int READ_TIMEOUT_MS = 30_000;

    private final ConnectionFactory connections;

    ModDeltaDownloader() {
        this(URL::openConnection);
    }

    ModDeltaDownloader(ConnectionFactory connections) {
        this.connections = connections;
    }

    /**
     * Both attempts write the same destination, which is truncated on open, so bytes left by a
     * failed first attempt are overwritten.
     */
    void download(URL source, Path destination, String userAgent, Progress progress) throws IOException {
        try {
            downloadOnce(source, destination, userAgent, progress);
        } catch (IOException primary) {
            URL alternate = alternate(source);
            // Hosts without a partner, and errors that don't qualify, rethrow the original
            // exception unchanged.
            if (alternate == null || !canRetry(primary)) {
                throw primary;
            }
            log.warn("Mod delta request on {} failed ({}); retrying the delta on {}", source.getHost(), primary.getMessage(), alternate.getHost());
            try {
                downloadOnce(alternate, destination, userAgent, progress);
            } catch (IOException fallback) {
                // addSuppressed rejects self-suppression with IllegalArgumentException, so this
                // guard keeps that from replacing the real error.
                if (fallback != primary) {
                    fallback.addSuppressed(primary);
                }
                throw fallback;
            }
        }
    }

    private void downloadOnce(
            URL source,
            Path destination,
            String userAgent,
            Progress progress
    ) throws IOException {
        URLConnection raw = connections.open(source);
        raw.setConnectTimeout(CONNECT_TIMEOUT_MS);
        raw.setReadTimeout(READ_TIMEOUT_MS);
        raw.setRequestProperty("Accept", "application/octet-stream");
        if (userAgent != null && !userAgent.isBlank()) {
            raw.setRequestProperty("User-Agent", userAgent);
        }
        // Non-HTTP connections skip the status check and the disconnect.
        HttpURLConnection connection = raw instanceof HttpURLConnection http ? http : null;

        try {
            if (connection != null) {
                // Any status other than 200, such as 204 or 206, fails as HttpFailure.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new HttpFailure(status, source);
                }
            }

            String type = raw.getContentType();
            // A page served as HTML is rejected before the destination file is opened or created.
            if (type != null && type.toLowerCase(Locale.ROOT).contains("text/html")) {
                throw new IOException("Received an HTML page instead of a mod delta from " + source.getHost());
            }

            // Is -1 when the length is unknown; progress then sees -1 and the completeness check
            // below is skipped.
            long expectedLength = raw.getContentLengthLong();
            progress.update(0, expectedLength);
            try (
                    InputStream in = new BufferedInputStream(raw.getInputStream());
                    OutputStream out = Files.newOutputStream(destination, StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
            ) {
                byte[] buffer = new byte[128 * 1024];
                long downloaded = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    // Progress is reported after every read, however few bytes it returned.
                    progress.update(downloaded, expectedLength);
                }
                // Example: a declared length of 1000 with the stream ending at 600 bytes throws
                // here, leaves the 600 bytes on disk, and canRetry treats it as retryable.
                if (expectedLength >= 0 && downloaded != expectedLength) {
                    throw new IOException("Incomplete mod delta download from " + source.getHost());
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * HTTP 403 and 500 to 599 retry, while other statuses such as 404 don't; FileSystemException
     * never retries because the fallback would write the same local path; every other IOException,
     * including timeouts, HTML pages and short reads, retries.
     */
    private static boolean canRetry(IOException error) {
        if (error instanceof HttpFailure failure) {
            int status = failure.status;
            return status == HttpURLConnection.HTTP_FORBIDDEN
                    || status >= HttpURLConnection.HTTP_INTERNAL_ERROR && status <= 599;
        }
        return !(error instanceof FileSystemException);
    }

    /**
     * Host matching ignores case; protocol, port (including -1 for the default) and path with
     * query are kept, and only the host is swapped.
     */
    private static URL alternate(URL source) throws IOException {
        String otherHost;
        String host = source.getHost();
        if ("api.primary.example".equalsIgnoreCase(host)) {
            otherHost = "api.mirror.example";
        } else if ("api.mirror.example".equalsIgnoreCase(host)) {
            otherHost = "api.primary.example";
        } else {
            return null;
        }
        return new URL(source.getProtocol(), otherHost, source.getPort(), source.getFile());
    }

    @FunctionalInterface
    interface Progress {
        void update(long bytesTransferred, long contentLength);
    }

    /**
     * Opens the connection for a delta request. The default constructor uses
     * {@link URL#openConnection()}.
     */
    @FunctionalInterface
    interface ConnectionFactory {
        URLConnection open(URL source) throws IOException;
    }

    /**
     * Carries the status so canRetry can decide without parsing the message.
     */
    private static final class HttpFailure extends IOException {
        private final int status;

        private HttpFailure(int status, URL source) {
            super("HTTP " + status + " for mod delta " + source);
            this.status = status;
        }
    }
}
