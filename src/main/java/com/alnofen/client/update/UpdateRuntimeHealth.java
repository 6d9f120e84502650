package com.alnofen.client.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.extern.slf4j.Slf4j;

/** Marks the currently active transactional client slot as healthy. */
@Slf4j
public final class UpdateRuntimeHealth {
    private UpdateRuntimeHealth() {}

    /**
     * Writes the health marker into the active slot directory. Nothing is done for
     * installations without transactional updates or when the root slot is active.
     */
    public static void markHealthy() {
        final var layout = ClientInstallationLayout.detect();
        if (!layout.supportsTransactionalUpdates() || "ROOT".equals(layout.activeSlot())) {
            return;
        }
        final Path marker = layout.activeDirectory().resolve(".healthy");
        // Write to a same-directory temporary file first, so the marker never
        // appears half-written.
        try {
            // A failed atomic move falls back to a plain replace that may not be atomic.
            final var temporary = Files.createTempFile(
                    layout.activeDirectory(), ".healthy-", ".tmp");
            // The marker holds the running version followed by a newline.
            Files.writeString(temporary, Version.getCurrentVersion() + "\n", StandardCharsets.UTF_8);
            try {
                // REPLACE_EXISTING lets a repeated call overwrite a marker written earlier.
                Files.move(
                        temporary,
                        marker,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (final IOException ignored) {
                // Atomic replacement is not supported everywhere; fall back to a plain replace.
                Files.move(temporary, marker, StandardCopyOption.REPLACE_EXISTING);
            }
            log.info("Marked client update slot {} healthy", layout.activeSlot());
        } catch (final IOException error) {
            // Failures are only logged, so callers never see an exception and the slot simply
            // stays unmarked.
            log.error("Could not mark the active client update slot healthy", error);
        }
    }
}
