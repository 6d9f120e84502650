/*
 * Stores the console switch as a file: a regular file named show-game-console in the settings
 * folder means on. file() locates it, enabled tests for it, and setEnabled creates or deletes it.
 */
package com.alnofen.client.os;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Whether the game runs with a visible console on Linux. The setting is a marker file in the
 * profile folder, so the launch script can read it too.
 */
public final class LinuxConsoleSettings {

  private static final String FILE_NAME = "show-game-console";

  private LinuxConsoleSettings() {
  }

  public static Path file() {
    return LinuxClientPaths.current().preferences().resolve(FILE_NAME);
  }

  /**
   * A directory with that name counts as off.
   */
  public static boolean enabled(Path file) {
    return Files.isRegularFile(file);
  }

  public static void setEnabled(Path file, boolean enabled) throws IOException {
    if (enabled) {
      Files.createDirectories(file.getParent());
      // An existing file is left alone, so turning the switch on twice is not an error.
      if (!Files.exists(file)) {
        Files.createFile(file);
      }
    } else {
      Files.deleteIfExists(file);
    }
  }
}
