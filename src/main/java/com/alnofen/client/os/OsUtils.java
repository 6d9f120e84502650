/*
 * Holds one static helper that runs a command, reads all of its standard output and only then
 * waits for the exit code.
 */
package com.alnofen.client.os;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Runs helper programs. */
public final class OsUtils {

  private OsUtils() {
  }

  /** Runs the command, waits for it and returns what it printed, trimmed; fails on a non-zero exit. */
  public static String execAndGetOutput(String... command) throws IOException {
    // Standard error is discarded, so it cannot fill a pipe and block the child; only standard
    // output is returned.
    Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String output;
    try (InputStream in = process.getInputStream()) {
      // The output is read to its end before waitFor, so a chatty process cannot stall on a full
      // pipe while we wait for it.
      output = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
    }
    try {
      int exit = process.waitFor();
      if (exit != 0) {
        throw new IOException(command[0] + " exited with " + exit);
      }
    } catch (InterruptedException e) {
      // The interrupt flag is restored before the interruption is turned into an IOException.
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while waiting for " + command[0], e);
    }
    return output;
  }
}
