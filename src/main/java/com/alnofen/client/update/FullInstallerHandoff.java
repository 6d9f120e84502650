/*
 * Builds, without starting, a process that runs the installer from the normalized install root
 * with inherited console streams, passing that root and the caller's PID in environment variables;
 * PIDs of zero or below are rejected.
 */
package com.alnofen.client.update;

import java.nio.file.Path;

final class FullInstallerHandoff {
    private FullInstallerHandoff() {
    }

    static ProcessBuilder prepare(Path installer, Path installRoot, long callerPid) {
        if (callerPid <= 0) {
            throw new IllegalArgumentException("Caller PID must be positive");
        }
        Path root = installRoot.toAbsolutePath().normalize();
        ProcessBuilder builder = new ProcessBuilder(installer.toAbsolutePath().toString())
                .directory(root.toFile())
                .inheritIO();
        builder.environment().put("GAF_UPDATE_INSTALL_ROOT", root.toString());
        builder.environment()
                .put("GAF_UPDATE_WAIT_PID", Long.toString(callerPid));
        return builder;
    }
}
