/*
 * Holds the client's log folder as a constant, resolved once from the current platform paths when
 * the class loads.
 */
package com.alnofen.client.logging;

import com.alnofen.client.os.LinuxClientPaths;

import java.nio.file.Path;

/** Where the client's logs go. */
public final class LoggingService {

  /** The folder of the client's and the game's logs. */
  public static final Path FAF_LOG_DIRECTORY = LinuxClientPaths.current().logs();

  private LoggingService() {
  }
}
