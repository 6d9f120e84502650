/*
 * Imports a game payload described by a JSON manifest into the user's profile and points the
 * client's JSON settings at it. install holds the client instance lock and an exclusive file lock.
 * Under those locks it validates every manifest entry, checks free space and copies each file
 * through a verified temporary file. It then writes a game preferences file, a fa_path.lua
 * bootstrap, the updated settings and, last, a ready marker. Once that marker exists, install
 * returns current, which reads the saved paths back from the settings; hashing and Windows path
 * conversion come from MacGameRuntime.
 */
package com.alnofen.client.fa;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnofen.client.startup.ClientInstanceLock;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.Consumer;

public final class MacGameBootstrap {
  private static final ObjectMapper JSON = new ObjectMapper();

  /**
   * Profile root, base game directory, data directory and game preferences file that an import
   * writes to and that current reads back.
   */
  public record Installation(Path profile, Path game, Path data, Path preferences) {}

  /**
   * One manifest file queued for copying: its location in the payload, its destination, and the
   * size and lowercase hex SHA-256 it must match.
   */
  private record Entry(Path source, Path target, long size, String hash) {}

  private MacGameBootstrap() {}

  /**
   * All four paths derive from the normalized home with no file system access, e.g. /Users/u gives
   * profile /Users/u/Library/Application Support/AlnoFen and preferences
   * .../AlnoFen/game/Game.prefs.
   */
  public static Installation defaults(Path home) {
    var profile = home.toAbsolutePath().normalize().resolve("Library/Application Support/AlnoFen");
    return new Installation(profile, profile.resolve("base-game"), profile.resolve("data"), profile.resolve("game/Game.prefs"));
  }

  public static Installation install(Path source, Path home, Consumer<String> progress) throws IOException {
    source = source.toAbsolutePath().normalize();
    var result = defaults(home);
    Files.createDirectories(result.profile());
    // A missing client instance lock fails the import before the lock file is opened. tryLock
    // returns null when another process holds the import lock and throws
    // OverlappingFileLockException when this JVM already holds it; the catch at the end maps that
    // to the same message. Both locks are released in reverse order on every exit.
    try (
      var client = ClientInstanceLock.tryAcquire(result.profile())
        .orElseThrow(() -> new IOException("Close GAP Forever before importing the game"));
      var channel = FileChannel.open(result.profile().resolve(".game-import.lock"),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
      var lock = channel.tryLock()) {
      if (lock == null) throw new IOException("Another game import is running");
      var ready = result.profile().resolve(".game-import-ready");
      // The marker is only written as the very last step, so its presence means a previous import
      // finished copying and saving settings.
      if (Files.isRegularFile(ready)) return current(home);
      var prefs = result.profile().resolve("gapclient.prefs");
      // Missing settings start from an empty object, so the object helper below creates the data
      // and forgedAlliance sections.
      ObjectNode root = Files.isRegularFile(prefs)
        ? (ObjectNode) JSON.readTree(prefs.toFile()) : JSON.createObjectNode();
      // A data directory already set to anything but the default aborts the import rather than
      // overwriting it.
      requireDefault(root.path("data").path("baseDataDirectory"), result.data());
      JsonNode selectedGame = root.path("forgedAlliance").path("installationPath");
      boolean importOnly = false;
      // A blank or "." installation path counts as unset. Only an absolute path different from the
      // default switches to import-only mode, where base files must already exist and match and
      // only data files are copied.
      if (!selectedGame.isMissingNode() && !selectedGame.asText("").isBlank()
        && !selectedGame.asText().equals(".")) {
        var customGame = savedPath(root.path("forgedAlliance"), "installationPath", result.game());
        if (!customGame.equals(result.game())) {
          if (!Files.isDirectory(customGame))
            throw new IOException("Selected game installation is missing: " + customGame);
          result = new Installation(result.profile(), customGame, result.data(), result.preferences());
          importOnly = true;
        }
      }
      var manifestPath = source.resolve("game-content.json");
      JsonNode manifest = JSON.readTree(manifestPath.toFile());
      if (manifest.path("schema").asInt() != 1 || !manifest.path("gameVersion").asText().matches("[0-9]+"))
        throw new IOException("Unsupported Mac game payload");
      var entries = new ArrayList<Entry>();
      var seen = new HashSet<String>();
      // An entry is rejected for backslashes, colons, absolute or parent-escaping paths, a prefix
      // other than base/ or data/, a missing or negative size, a digest that is not 64 lowercase
      // hex characters, or a path already seen when compared in lowercase.
      for (var item : manifest.path("files")) {
        var relative = item.path("path").asText();
        var digest = item.path("sha256").asText();
        var size = item.path("size").asLong(-1);
        var normalized = Path.of(relative).normalize();
        if (relative.contains("\\") || relative.contains(":") || normalized.isAbsolute() || normalized.startsWith("..")
          || (!relative.startsWith("base/") && !relative.startsWith("data/")) || size < 0
          || !digest.matches("[a-f0-9]{64}") || !seen.add(relative.toLowerCase(Locale.ROOT)))
          throw new IOException("Invalid game payload path: " + relative);
        var sourceFile = source.resolve(normalized);
        // substring(5) drops the five-character prefix, so base/bin/x.exe goes to game/bin/x.exe
        // and data/bin/init.lua to data/bin/init.lua; the startsWith check then rejects any target
        // that normalizes outside its base.
        var target = ((relative.startsWith("base/") ? result.game() : result.data())
          .resolve(relative.substring(5)).normalize());
        var base = relative.startsWith("base/") ? result.game() : result.data();
        if (!target.startsWith(base)) throw new IOException("Unsafe target path");
        // In import-only mode base files are verified in place and never queued, so the selected
        // installation is left untouched.
        if (importOnly && relative.startsWith("base/")) {
          if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) || Files.size(target) != size
            || !MacGameRuntime.hash(target).equals(digest))
            throw new IOException("Existing game asset differs and was preserved: " + target);
          continue;
        }
        // Only existence and size are checked here; the hash of each source is checked in the copy
        // loop.
        if (!Files.isRegularFile(sourceFile, LinkOption.NOFOLLOW_LINKS) || Files.size(sourceFile) != size)
          throw new IOException("Incomplete game payload: " + relative);
        entries.add(new Entry(sourceFile, target, size, digest));
      }
      // The seen set holds lowercased paths, so these names also match entries that differ only in
      // case; both lie under data/, so they are required in import-only mode too.
      if (entries.isEmpty() || !seen.contains("data/bin/init.lua") || !seen.contains("data/gap-engine/active.json"))
        throw new IOException("Game payload is missing its bootstrap or managed engine");
      // Space needed is 1 GiB of headroom plus the size of each target not yet present; addExact
      // throws ArithmeticException instead of wrapping. The message rounds up, so 1 GiB plus 300
      // MiB reports 2 GiB.
      long required = 1L << 30;
      for (var entry : entries) if (!Files.exists(entry.target(), LinkOption.NOFOLLOW_LINKS))
        required = Math.addExact(required, entry.size());
      if (Files.getFileStore(result.profile()).getUsableSpace() < required)
        throw new IOException("Not enough free space to install the game; need approximately "
          + ((required + (1L << 30) - 1) / (1L << 30)) + " GiB");
      for (int i = 0; i < entries.size(); i++) {
        var entry = entries.get(i);
        // Reports a 1-based counter and the payload-relative path, e.g. "3/120 data/bin/init.lua".
        progress.accept((i + 1) + "/" + entries.size() + " " + source.relativize(entry.source()));
        if (!MacGameRuntime.hash(entry.source()).equals(entry.hash()))
          throw new IOException("Game payload checksum mismatch: " + entry.source());
        // An existing target is never overwritten; it is accepted only when it is a regular file
        // with the expected hash, so a rerun after a partial import resumes where it stopped.
        if (Files.exists(entry.target(), LinkOption.NOFOLLOW_LINKS)) {
          if (!Files.isRegularFile(entry.target(), LinkOption.NOFOLLOW_LINKS)
            || !MacGameRuntime.hash(entry.target()).equals(entry.hash()))
            throw new IOException("Existing game file was preserved: " + entry.target());
          continue;
        }
        Files.createDirectories(entry.target().getParent());
        // The temporary file sits in the target directory so the atomic move stays on one file
        // store; the finally removes it if the copy or verification fails and does nothing after a
        // successful move.
        var temporary = Files.createTempFile(entry.target().getParent(), ".gaf-import-", ".tmp");
        try {
          Files.copy(entry.source(), temporary, StandardCopyOption.REPLACE_EXISTING);
          if (Files.size(temporary) != entry.size() || !MacGameRuntime.hash(temporary).equals(entry.hash()))
            throw new IOException("Game copy verification failed: " + entry.target());
          Files.move(temporary, entry.target(), StandardCopyOption.ATOMIC_MOVE);
        } finally {
          Files.deleteIfExists(temporary);
        }
      }
      Files.createDirectories(result.preferences().getParent());
      // An existing game preferences file is kept as is.
      if (!Files.exists(result.preferences())) Files.writeString(result.preferences(),
        "version = { major = 1 }\nactive_mods = {}\noptions = { selectedlanguage = 'us', "
        + "graphics_api = 'd3d9', primary_adapter = 'windowed', }\n");
      var version = manifest.path("gameVersion").asText();
      // fa_path.lua is rewritten on each import with Z: paths quoted by luaPath; version contains
      // only digits, per the manifest check, so it needs no escaping inside its quotes.
      Files.writeString(result.data().resolve("fa_path.lua"),
        "fa_path = " + luaPath(result.game()) + "\ncustom_vault_path = "
        + luaPath(result.profile().resolve("vault")) + "\nGameType = 'fafbeta'\nGameVersion = '"
        + version + "'\nClientVersion = 'mac-game-experimental'\n");
      var data = object(root, "data");
      var forgedAlliance = object(root, "forgedAlliance");
      data.put("baseDataDirectory", result.data().toString());
      forgedAlliance.put("installationPath", result.game().toString());
      forgedAlliance.put("preferencesFile", result.preferences().toString());
      forgedAlliance.put("vaultBaseDirectory", result.profile().resolve("vault").toString());
      // Engine flags the user already set are kept; only missing ones default to true.
      if (!forgedAlliance.has("gapEngineForReplays")) forgedAlliance.put("gapEngineForReplays", true);
      if (!forgedAlliance.has("gapEngineForGames")) forgedAlliance.put("gapEngineForGames", true);
      // Settings go to a temporary file in the profile and are atomically moved over
      // gapclient.prefs, so readers see either the old file or the complete new one.
      var staged = Files.createTempFile(result.profile(), ".client-prefs-", ".json");
      try {
        JSON.writerWithDefaultPrettyPrinter().writeValue(staged.toFile(), root);
        Files.move(staged, prefs, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } finally {
        Files.deleteIfExists(staged);
      }
      // The marker holds the manifest hash and is written after the settings, so a failure at any
      // earlier step leaves the import repeatable.
      Files.writeString(ready, MacGameRuntime.hash(manifestPath));
      return result;
    } catch (OverlappingFileLockException error) {
      throw new IOException("Another game import is running", error);
    }
  }

  /**
   * Takes each saved path from gapclient.prefs and falls back to its default when the value is
   * missing or blank; fails when the settings file does not exist.
   */
  public static Installation current(Path home) throws IOException {
    var defaults = defaults(home);
    var file = defaults.profile().resolve("gapclient.prefs");
    if (!Files.isRegularFile(file)) throw new IOException("Run Prepare game.command first");
    var root = JSON.readTree(file.toFile());
    var game = root.path("forgedAlliance");
    return new Installation(defaults.profile(),
      savedPath(game, "installationPath", defaults.game()),
      savedPath(root.path("data"), "baseDataDirectory", defaults.data()),
      savedPath(game, "preferencesFile", defaults.preferences()));
  }

  /**
   * Relative saved paths are rejected; the fallbacks from defaults are already absolute.
   */
  private static Path savedPath(JsonNode node, String name, Path fallback) throws IOException {
    var value = node.path(name).asText("");
    var path = value.isBlank() ? fallback : Path.of(value);
    if (!path.isAbsolute()) throw new IOException("Game installation path must be absolute");
    return path.normalize();
  }

  /**
   * Returns the named child when it is an object; otherwise a missing, text or array value is
   * replaced with a new empty object.
   */
  private static ObjectNode object(ObjectNode root, String name) {
    if (root.get(name) instanceof ObjectNode node) return node;
    var node = JSON.createObjectNode();
    root.set(name, node);
    return node;
  }

  /**
   * Passes when the value is missing, blank or resolves to the expected path; a relative value
   * resolves against the working directory.
   */
  private static void requireDefault(JsonNode value, Path expected) throws IOException {
    if (!value.isMissingNode() && !value.asText().isBlank()
      && !Path.of(value.asText()).toAbsolutePath().normalize().equals(expected))
      throw new IOException("Existing custom installation settings were preserved. Use the client's "
        + "selected game instead of importing this testing payload.");
  }

  /**
   * Escapes backslashes and double quotes for a Lua string literal; /Users/u/x becomes
   * "Z:/Users/u/x".
   */
  private static String luaPath(Path path) {
    var windows = MacGameRuntime.windowsPath(path).replace("\\", "\\\\").replace("\"", "\\\"");
    return "\"" + windows + "\"";
  }
}
