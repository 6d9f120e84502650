/*
 * Wraps a caller's stream, takes the folder through to, then unzip writes each entry in stream
 * order under that folder, replacing existing files. to must come first, since unzip uses
 * targetDirectory directly. unzip reads to the last entry but never closes the stream.
 */
package com.alnofen.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks a zip stream into a folder: {@code Unzipper.from(in).to(folder).unzip()}. */
public final class Unzipper {

  private final InputStream inputStream;
  private Path targetDirectory;

  private Unzipper(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  public static Unzipper from(InputStream inputStream) {
    return new Unzipper(inputStream);
  }

  public Unzipper to(Path targetDirectory) {
    this.targetDirectory = targetDirectory;
    return this;
  }

  public void unzip() throws IOException {
    Path root = targetDirectory.toAbsolutePath().normalize();
    Files.createDirectories(root);
    ZipInputStream zip = new ZipInputStream(inputStream);
    ZipEntry entry;
    while ((entry = zip.getNextEntry()) != null) {
      // Normalizing collapses "..": with root /tmp/out, entry ../x.txt becomes /tmp/x.txt, which
      // the next check rejects.
      Path target = root.resolve(entry.getName()).normalize();
      // An entry must not climb out of the target folder ("zip slip").
      if (!target.startsWith(root)) {
        throw new IOException("Zip entry outside the target folder: " + entry.getName());
      }
      if (entry.isDirectory()) {
        Files.createDirectories(target);
      } else {
        // Parent folders are made for files too, since an archive may list a file without a folder
        // entry before it.
        Files.createDirectories(target.getParent());
        Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
      }
      zip.closeEntry();
    }
  }
}
