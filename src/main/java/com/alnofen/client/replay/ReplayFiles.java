package com.alnofen.client.replay;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;

/** Vault replay file extensions. */
public final class ReplayFiles {

    public static final String EXTENSION = ".gapreplay";
    /** Glob matching every local replay file we accept. */
    public static final String LOCAL_GLOB = "*.{gapreplay,gafreplay,fafreplay}";
    /**
     * Must list the same extensions as LOCAL_GLOB.
     */
    private static final Set<String> CONTAINER_EXTENSIONS = Set.of(EXTENSION, ".gafreplay", ".fafreplay");

    private ReplayFiles() {
    }

    /** True if the file name ends with one of the replay container extensions. */
    public static boolean isContainer(Path file) {
        // Lowercased with Locale.ROOT so ".GAPREPLAY" matches regardless of the default locale.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return CONTAINER_EXTENSIONS.stream().anyMatch(name::endsWith);
    }
}
