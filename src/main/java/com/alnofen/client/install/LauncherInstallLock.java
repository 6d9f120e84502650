package com.alnofen.client.install;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import lombok.extern.slf4j.Slf4j;

/**
 * Records this JVM's process id in the {@code gaf_client.lock} file under the lock directory
 * given by the launcher.
 * <p>
 * If the property is absent, this is a no-op.
 */
@Slf4j
public final class LauncherInstallLock {

    /** System property naming the lock directory; surrounding whitespace and quotes are removed. */
    public static final String LOCK_DIR_PROPERTY = "faf.launcher.lockDir";
    public static final String LOCK_FILE_NAME = "gaf_client.lock";

    private LauncherInstallLock() {
    }

    /**
     * Writes this process id into the launcher lock file whenever
     * {@link #LOCK_DIR_PROPERTY} is set. No-op when the property is absent or blank.
     * <p>
     * Any prior value in the file is replaced. If the file does not exist, it is created.
     * Failures are only logged.
     */
    public static void syncFromSystemProperties() {
        String raw = System.getProperty(LOCK_DIR_PROPERTY);
        if (raw == null || raw.isBlank()) {
            return;
        }
        String dir = raw.trim();
        // Trimming first lets quotes wrapped in spaces be found, and only one outer pair is
        // removed.
        dir = stripQuotes(dir);
        try {
            Path root = Paths.get(dir);
            Path lock = root.resolve(LOCK_FILE_NAME);
            long pid = ProcessHandle.current().pid();
            // TRUNCATE_EXISTING stops a shorter pid from leaving old digits behind: writing 987
            // over 12345 would otherwise read 98745.
            Files.writeString(
                    lock,
                    Long.toString(pid),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
            log.debug("Launcher lock file updated: {} (pid {})", lock.toAbsolutePath(), pid);
        } catch (Exception e) {
            // Invalid paths and write errors both end here, so the caller continues without the
            // lock file.
            log.debug("Could not write launcher lock file under {}: {}", dir, e.toString());
        }
    }

    private static String stripQuotes(String s) {
        // The length check stops a lone quote, which is both first and last character, from
        // reaching substring(1, 0), which would throw.
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
