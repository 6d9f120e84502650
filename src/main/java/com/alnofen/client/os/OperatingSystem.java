/*
 * Chooses the platform implementation from the os.name prefix and supplies the helper folder that
 * both implementations resolve their executable against.
 */
package com.alnofen.client.os;

import java.nio.file.Path;
import java.util.Locale;

/** What the client needs to know of the operating system it runs on. */
public interface OperatingSystem {

  /** The device-id helper executable. */
  Path getUidExecutablePath();

  /** The operating system of this process. */
  static OperatingSystem current() {
    // Any name not starting with "win" in any letter case, including a missing os.name, gets
    // OsPosix.
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("win") ? new OsWindows() : new OsPosix();
  }

  /** The folder of the client's native helpers (system property nativeDir, else "natives"). */
  static Path nativeDirectory() {
    return Path.of(System.getProperty("nativeDir", "natives"));
  }
}
