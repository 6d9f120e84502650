/*
 * An IOException whose message names the URL and both checksums; the constructor takes the actual
 * checksum before the expected one.
 */
package com.alnofen.client.io;

import java.io.IOException;
import java.net.URL;

/** A downloaded file's checksum is not the published one. */
public class ChecksumMismatchException extends IOException {

  public ChecksumMismatchException(URL url, String actualChecksum, String expectedChecksum) {
    super(String.format("Checksum mismatch for '%s': expected '%s' but was '%s'", url, expectedChecksum, actualChecksum));
  }
}
