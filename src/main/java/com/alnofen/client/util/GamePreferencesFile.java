/*
 * Applies a caller's text transformation to the game's preferences file and replaces the file
 * through a temporary sibling, so readers see either the old or the new content.
 */
package com.alnofen.client.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Rewrites the game's preferences file (Game.prefs) in one step. */
public final class GamePreferencesFile {

  /** Computes the new content of the file from its current one. */
  @FunctionalInterface
  public interface Update {
    String apply(String current) throws IOException;
  }

  private GamePreferencesFile() {
  }

  /** Reads the file, applies the update and writes the result if it changed. */
  public static synchronized void update(Path file, Update update) throws IOException {
    // A missing or unreadable file, or an IOException from the update, propagates before anything
    // is written.
    String current = Files.readString(file, StandardCharsets.UTF_8);
    String updated = update.apply(current);
    // Null and unchanged results write nothing, so the file keeps its modification time.
    if (updated == null || updated.equals(current)) {
      return;
    }
    // The temporary file sits in the same directory, so the atomic move stays on one file system;
    // for "Game.prefs" it is "Game.prefs.tmp".
    Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
    Files.writeString(temporary, updated, StandardCharsets.UTF_8);
    // If the atomic move fails, the exception propagates and the original file stays untouched.
    Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }
}
