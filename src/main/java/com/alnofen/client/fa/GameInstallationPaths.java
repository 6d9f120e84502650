/*
 * Finds a game installation on disk: child resolves an entry by exact name or else
 * case-insensitively, executable uses it to look for either of two executable names in a bin
 * directory, and root uses both to turn a user-selected folder into the installation root.
 */
package com.alnofen.client.fa;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

public final class GameInstallationPaths {
    private GameInstallationPaths() {
    }

    /**
     * Falls back to the exact path when nothing matches or listing the directory fails, so callers
     * must still test existence; among several case-only variants the first in sorted order wins.
     */
    public static Path child(Path directory, String expectedName) {
        Path exact = directory.resolve(expectedName);
        if (Files.exists(exact)) {
            return exact;
        }
        // Fall back to a case-insensitive match among the directory entries
        try (Stream<Path> children = Files.list(directory)) {
            return children
                    .filter(path -> path.getFileName().toString().equalsIgnoreCase(expectedName))
                    .sorted()
                    .findFirst()
                    .orElse(exact);
        } catch (IOException exception) {
            return exact;
        }
    }

    public static Optional<Path> executable(Path binDirectory) {
        if (binDirectory == null) {
            return Optional.empty();
        }
        for (String name : new String[]{"ForgedAlliance.exe", "SupremeCommander.exe"}) {
            Path candidate = child(binDirectory, name);
            if (Files.isRegularFile(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * A folder whose bin subfolder holds an executable is the root as is; a folder that holds an
     * executable itself is treated as bin and its parent returned; anything else comes back
     * normalized but unchanged.
     */
    public static Path root(Path selected) {
        Path normalized = selected.toAbsolutePath().normalize();
        if (executable(child(normalized, "bin")).isPresent()) {
            return normalized;
        }
        if (executable(normalized).isPresent() && normalized.getParent() != null) {
            return normalized.getParent();
        }
        return normalized;
    }
}
