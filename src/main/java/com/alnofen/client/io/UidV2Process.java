/*
 * Starts a helper process, writes the challenge to its stdin, waits with a timeout, and returns
 * the stripped ASCII token from stdout once its prefix and URL-safe Base64 alphabet are checked.
 * Stdout and stderr are read concurrently on daemon threads from a shared pool, each capped one
 * byte past its limit. Failures are mapped to DeviceVerificationError codes in
 * UidVerificationException, and finally kills the process and closes its pipes.
 */
package com.alnofen.client.io;

import com.alnofen.commons.lobby.DeviceVerificationError;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class UidV2Process {
    private static final int MAX_OUTPUT = 131_072;
    private static final int MAX_ERROR = 1_024;
    /**
     * A cached pool starts or reuses a thread per concurrent read; daemon threads do not keep the
     * JVM alive.
     */
    private static final ExecutorService READERS = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "uid-v2-output");
        thread.setDaemon(true);
        return thread;
    });

    private UidV2Process() {}

    static String run(List<String> command, byte[] challenge, Duration timeout) throws IOException {
        return run(command, challenge, timeout, "UID2.");
    }

    static String run(List<String> command, byte[] challenge, Duration timeout, String prefix) throws IOException {
        Process process = new ProcessBuilder(command).start();
        // Read one byte past each limit so oversized output can be detected
        Future<byte[]> output = READERS.submit(() -> process.getInputStream().readNBytes(MAX_OUTPUT + 1));
        Future<byte[]> errors = READERS.submit(() -> process.getErrorStream().readNBytes(MAX_ERROR + 1));
        try {
            // Closing stdin signals end of input to the helper.
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write(challenge);
            }
            // On expiry, finally kills the still-running process.
            if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                throw new UidVerificationException(DeviceVerificationError.TIMEOUT);
            }
            if (process.exitValue() != 0) {
                // stderr is read only on failure; its stripped text is matched exactly, and
                // unknown tokens or output over 1,024 bytes become FAILED.
                byte[] diagnostic = errors.get(2, TimeUnit.SECONDS);
                String token = diagnostic.length <= MAX_ERROR ? new String(diagnostic, StandardCharsets.US_ASCII).strip() : "";
                DeviceVerificationError code = switch (token) {
                    case "UID_ERROR:WMI_STOPPED" -> DeviceVerificationError.WMI_STOPPED;
                    case "UID_ERROR:WMI_UNAVAILABLE" -> DeviceVerificationError.WMI_UNAVAILABLE;
                    case "UID_ERROR:MISSING_COMPONENT" -> DeviceVerificationError.MISSING_COMPONENT;
                    default -> DeviceVerificationError.FAILED;
                };
                throw new UidVerificationException(code);
            }
            // Waits up to 2 seconds for the reader; receiving MAX_OUTPUT + 1 bytes means the cap
            // was exceeded.
            byte[] bytes = output.get(2, TimeUnit.SECONDS);
            if (bytes.length > MAX_OUTPUT) {
                throw new UidVerificationException(DeviceVerificationError.INVALID_RESPONSE);
            }
            String value = new String(bytes, StandardCharsets.US_ASCII).strip();
            // E.g. "UID2.abc_-9\n" strips to "UID2.abc_-9" and passes; "UID2." alone, or with "="
            // padding or "+", fails.
            if (!value.startsWith(prefix) || value.length() <= prefix.length()
                    || !value.substring(prefix.length()).matches("[A-Za-z0-9_-]+")) {
                throw new UidVerificationException(DeviceVerificationError.INVALID_RESPONSE);
            }
            return value;
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new UidVerificationException(DeviceVerificationError.INTERRUPTED);
        } catch (ExecutionException | TimeoutException error) {
            throw new UidVerificationException(DeviceVerificationError.FAILED);
        } finally {
            if (process.isAlive()) process.destroyForcibly();
            output.cancel(true);
            errors.cancel(true);
            // Closing the pipes ends reader threads still blocked on them.
            process.getInputStream().close();
            process.getErrorStream().close();
        }
    }
}
