/*
 * Resolves the device-id helper to gaf-uid, with no extension, in the native helper folder.
 */
package com.alnofen.client.os;

import java.nio.file.Path;

/** Linux and macOS. */
public class OsPosix implements OperatingSystem {

  @Override
  public Path getUidExecutablePath() {
    return OperatingSystem.nativeDirectory().resolve("gaf-uid");
  }
}
