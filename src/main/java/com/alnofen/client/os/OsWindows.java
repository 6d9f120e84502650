/*
 * Resolves the device-id helper to gaf-uid.exe in the native helper folder.
 */
package com.alnofen.client.os;

import java.nio.file.Path;

/** Windows. */
public class OsWindows implements OperatingSystem {

  @Override
  public Path getUidExecutablePath() {
    return OperatingSystem.nativeDirectory().resolve("gaf-uid.exe");
  }
}
