/*
 * Unpacks a zip file that sits in a folder named "movies" into the movies folder under the base
 * data directory. Every other path returns without touching the disk.
 */
package com.alnofen.client.util;

import com.alnofen.commons.io.Unzipper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/** Helpers for installing game files. */
public final class UpdaterUtil {

  private UpdaterUtil() {
  }

  /**
   * A movie archive (a zip in a folder named "movies") is unpacked into the movies folder of the
   * data directory, where the game reads its movies.
   */
  public static void extractMoviesIfPresent(Path file, Path baseDataDirectory) throws IOException {
    // Null arguments, or a file with no parent folder name, end the call quietly before any file
    // access.
    if (file == null || baseDataDirectory == null || file.getParent() == null || file.getParent().getFileName() == null) {
      return;
    }
    // Both checks ignore case, so "Movies/Intro.ZIP" qualifies. Locale.ROOT makes the lower-casing
    // independent of the user's locale.
    boolean inMoviesFolder = "movies".equalsIgnoreCase(file.getParent().getFileName().toString());
    boolean zip = file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip");
    if (!inMoviesFolder || !zip || !Files.isRegularFile(file)) {
      return;
    }
    // The try-with-resources closes the stream even when unzipping throws, and the IOException
    // then reaches the caller.
    try (InputStream in = Files.newInputStream(file)) {
      Unzipper.from(in).to(baseDataDirectory.resolve("movies")).unzip();
    }
  }
}
