/*
 * Fetches, verifies and caches the game UI package that the installed engine's descriptor names,
 * then hands out its path. Both public methods read and validate the descriptor afresh. Each
 * derives the cache path from the descriptor's hash under the engine root in the preferences' data
 * directory, and compares the file's SHA-256 with the descriptor. update downloads into a
 * temporary file beside the target and moves it in only after the size and hash match, so this
 * code never leaves an unverified file under the hash name. installedArchive only checks, and
 * fails until update has succeeded for the current descriptor.
 */
package com.alnofen.client.engine;

import com.alnofen.client.preferences.PreferencesService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Installs the game UI Lua package of Gap Engine releases that carry the game Lua descriptor
 * beside the engine executable. The descriptor names the package's URL (absolute, or relative to
 * the descriptor), its size and its SHA-256; the package is kept as game-lua/<sha256>.zip under
 * the engine root and handed to the game with /gapgamelua.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GapGameLuaInstaller {

  /**
   * Upper bound on the size the descriptor may declare: 256 × 1024 × 1024 = 268,435,456 bytes.
   */
  private static final long MAX_ARCHIVE = 256L * 1024 * 1024;

  private final PreferencesService preferencesService;
  private final GapEngineInstaller engineInstaller;
  /**
   * Created here rather than injected, so it runs with Jackson's default settings, which reject
   * JSON keys that do not match the record's components.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  /** The game Lua descriptor: where the package is, how big it is and its hash. */
  record Descriptor(String archive, long size, String sha256) {}

  private Path root() {
    return preferencesService.getPreferences().getData().getBaseDataDirectory().resolve("gap-engine");
  }

  private Descriptor descriptor() throws IOException {
    // The descriptor is read from the directory that holds the installed executable.
    Path executable = engineInstaller.installedExecutable(root());
    Descriptor descriptor = mapper.readValue(
        executable.getParent().resolve(GapEngineInstaller.GAME_LUA_DESCRIPTOR).toFile(), Descriptor.class);
    // Rejects a missing archive or hash, a hash that is not 64 lowercase hex digits, and a size
    // below 0 or above MAX_ARCHIVE. Uppercase hex fails here, which keeps the later comparisons
    // with the computed lowercase hash exact.
    if (descriptor.archive() == null || descriptor.sha256() == null || !descriptor.sha256().matches("[0-9a-f]{64}")
        || descriptor.size() < 0 || descriptor.size() > MAX_ARCHIVE) {
      throw new IOException("Invalid Gap Engine game Lua descriptor");
    }
    return descriptor;
  }

  private Path archivePath(Descriptor descriptor) {
    // Naming the file after its hash means a new hash gets a new path, and a package stored under
    // another hash is left in place, not overwritten.
    return root().resolve("game-lua").resolve(descriptor.sha256() + ".zip");
  }

  /** Downloads the package the installed engine names, unless a verified copy is there already. */
  public synchronized void update() throws IOException {
    // This method is synchronized, so calls on one instance never download into the same target at
    // the same time; installedArchive is not synchronized.
    Descriptor descriptor = descriptor();
    Path target = archivePath(descriptor);
    // A present file whose hash still matches is reused without any network access; a corrupt or
    // partial file at the target falls through to a fresh download.
    if (Files.isRegularFile(target) && descriptor.sha256().equals(sha256(target))) {
      return;
    }
    Path executable = engineInstaller.installedExecutable(root());
    // Resolves the archive against the descriptor's file URI. A relative value such as pkg/ui.zip
    // points to a file beside the descriptor, and an absolute https URL is used as it is.
    URI source = executable.getParent().resolve(GapEngineInstaller.GAME_LUA_DESCRIPTOR).toUri().resolve(descriptor.archive());
    // String.valueOf turns a missing scheme into the text null, which then fails the check below
    // instead of throwing.
    String scheme = String.valueOf(source.getScheme()).toLowerCase(Locale.ROOT);
    boolean loopback = "localhost".equalsIgnoreCase(source.getHost()) || "127.0.0.1".equals(source.getHost());
    if (!scheme.equals("https") && !scheme.equals("file") && !loopback) {
      throw new IOException("Gap Engine game Lua must be served over HTTPS");
    }
    Files.createDirectories(target.getParent());
    // The temporary file sits in the target directory, so the later move stays on one file system.
    Path temporary = Files.createTempFile(target.getParent(), ".download-", ".zip");
    try {
      try (InputStream in = source.toURL().openStream()) {
        // Files.copy returns the number of bytes written; the whole stream is read before that
        // count is compared with the declared size.
        if (Files.copy(in, temporary, StandardCopyOption.REPLACE_EXISTING) != descriptor.size()) {
          throw new IOException("Gap Engine game Lua has the wrong size");
        }
      }
      if (!descriptor.sha256().equals(sha256(temporary))) {
        throw new IOException("Gap Engine game Lua has the wrong hash");
      }
      // Runs only after both checks pass; REPLACE_EXISTING overwrites a bad file left at the
      // target.
      Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
      log.info("Gap Engine game Lua {} installed", descriptor.sha256());
    } finally {
      // Removes the temporary file when the download or a check fails; after a successful move the
      // file is gone and this does nothing.
      Files.deleteIfExists(temporary);
    }
  }

  /** The verified package of the installed engine. */
  public Path installedArchive() throws IOException {
    Descriptor descriptor = descriptor();
    Path archive = archivePath(descriptor);
    // Checks but never downloads, so update must have run for the current descriptor first; the
    // whole file is hashed on every call.
    if (!Files.isRegularFile(archive) || !descriptor.sha256().equals(sha256(archive))) {
      throw new IOException("Gap Engine game Lua is not installed");
    }
    return archive;
  }

  private static String sha256(Path file) throws IOException {
    try (InputStream in = Files.newInputStream(file)) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[65536];
      // Reads 64 KiB chunks until the end of the stream, so large packages are hashed without
      // loading them whole.
      for (int read; (read = in.read(buffer)) > 0; ) {
        digest.update(buffer, 0, read);
      }
      // HexFormat.of() writes lowercase hex, which matches the pattern required of the descriptor.
      return HexFormat.of().formatHex(digest.digest());
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this checked exception is only rethrown
      // unchecked and is not expected to occur.
      throw new IllegalStateException(e);
    }
  }
}
