/*
 * Runs the Windows game on macOS through a bundled Wine runtime. prepare verifies a library
 * manifest and, under a file lock, initializes a per-user Wine prefix. It then installs the listed
 * DLLs into system32 or syswow64, registers one DLL, sets the reported Windows version and links
 * the game preferences directory into each Wine user profile. Its ready marker lets later calls
 * only verify and relink. configure rewrites a launch ProcessBuilder by normalizing game
 * arguments, appending a /prefs argument that goes through that link and adding the Wine
 * environment; hash is the SHA-256 helper shared with MacGameBootstrap.
 */
package com.alnofen.client.fa;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alnofen.client.preferences.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public final class MacGameRuntime {
  /**
   * Normalized absolute root of the bundled runtime, holding wswine.bundle, libraries and
   * runtime-manifest.json.
   */
  private final Path runtime;
  private final Path home;
  private final Path gamePreferences;

  public MacGameRuntime(Preferences preferences) {
    // The runtime is a sibling of the nativeDir directory, which defaults to lib under the working
    // directory; nativeDir /App/lib gives /App/resources/game-runtime.
    this(Path.of(System.getProperty("nativeDir", "lib")).toAbsolutePath().getParent()
        .resolve("resources/game-runtime"), Path.of(System.getProperty("user.home")),
      preferences.getForgedAlliance().getPreferencesFile());
  }

  public MacGameRuntime(Path runtime, Path home, Path gamePreferences) {
    this.runtime = runtime.toAbsolutePath().normalize();
    this.home = home.toAbsolutePath().normalize();
    this.gamePreferences = gamePreferences.toAbsolutePath().normalize();
  }

  public Path prefix() {
    return home.resolve("Library/Application Support/AlnoFen/wine-prefix");
  }

  public Path wine() {
    return runtime.resolve("wswine.bundle/bin/wine");
  }

  public Path logs() {
    return home.resolve("Library/Logs/AlnoFen");
  }

  /**
   * Maps a macOS path onto Wine's Z: drive with no separator after the colon, e.g. /Users/u/game
   * becomes Z:/Users/u/game.
   */
  public static String windowsPath(Path path) {
    return "Z:" + path.toAbsolutePath().normalize().toString().replace('\\', '/');
  }

  /**
   * Each argument after a flag in pathFlags gets a Z: prefix when it starts with /, and such a
   * value is never treated as a flag. Graphics API flags are dropped and /d3d9 is appended last.
   * Example: [/init, /tmp/init.lua, /d3d11] becomes [/init, Z:/tmp/init.lua, /windowed, 1280, 720,
   * /d3d9].
   */
  public static List<String> gameArguments(List<String> arguments) {
    var result = new ArrayList<String>();
    var pathFlags = Set.of("/init", "/log", "/replay", "/prefs", "/pref",
      "/gapnative", "/gapgamelua", "/voiceoverlay");
    var windowModes = Set.of("/windowed", "/window", "/size", "/fullscreen");
    var graphicsApis = Set.of("/d3d9", "/d3d10", "/d3d11", "/d3d12", "/vulkan");
    boolean pathValue = false;
    boolean windowModeSpecified = false;
    for (var value : arguments) {
      if (!pathValue && windowModes.contains(value.toLowerCase(Locale.ROOT)))
        windowModeSpecified = true;
      if (!pathValue && graphicsApis.contains(value.toLowerCase(Locale.ROOT)))
        continue;
      result.add(pathValue && value.startsWith("/") ? "Z:" + value : value);
      pathValue = pathFlags.contains(value.toLowerCase(Locale.ROOT));
    }
    // Default to a 1280x720 window when no window mode was requested.
    if (!windowModeSpecified) result.addAll(List.of("/windowed", "1280", "720"));
    result.add("/d3d9");
    return result;
  }

  public List<String> command(Path executable) {
    return List.of(wine().toString(), executable.toAbsolutePath().toString());
  }

  /**
   * Addresses the preferences file through the alias directory as a relative Windows path, e.g.
   * gaf-settings-<uuid>\Game.prefs; a name containing \ or : would change how that path is split,
   * so it is rejected.
   */
  public List<String> preferencesArguments() {
    var name = gamePreferences.getFileName().toString();
    if (name.contains("\\") || name.contains(":"))
      throw new IllegalArgumentException("Invalid game preferences filename");
    return List.of("/prefs", settingsAlias() + "\\" + name);
  }

  /**
   * Name-based UUID of the preferences directory path, so the same directory gets the same alias
   * on every run.
   */
  private String settingsAlias() {
    return "gaf-settings-" + UUID.nameUUIDFromBytes(
      gamePreferences.getParent().toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * For each user directory with AppData/Local, creates a symbolic link named by settingsAlias in
   * the game's settings folder, pointing at the real preferences directory. An existing link to
   * that same directory is accepted; anything else at that name fails. At least one user must be
   * linked, which requires wineboot to have set up the prefix.
   */
  void installPreferencesAliases() throws IOException {
    Files.createDirectories(gamePreferences.getParent());
    var directory = gamePreferences.getParent().toRealPath();
    var count = 0;
    try (var users = Files.list(prefix().resolve("drive_c/users"))) {
      // Entries are tested without following links, so a symlinked user entry is skipped.
      for (var user : users.filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)).toList()) {
        if (!Files.isDirectory(user.resolve("AppData/Local"))) continue;
        var alias = user.resolve("AppData/Local/Gas Powered Games/Supreme Commander Forged Alliance")
          .resolve(settingsAlias());
        Files.createDirectories(alias.getParent());
        try {
          Files.createSymbolicLink(alias, directory);
        } catch (FileAlreadyExistsException exists) {
          if (!Files.isSymbolicLink(alias) || !Files.isSameFile(alias, directory)) {
            throw new IOException("Game preferences alias is already used: " + alias, exists);
          }
        }
        count++;
      }
    }
    if (count == 0) {
      throw new IOException("Wine user directories were not initialized");
    }
  }

  /**
   * Every Wine invocation gets this environment. It sets the prefix, 64-bit architecture, bundled
   * loader and server, and the bundle's libraries ahead of /usr/lib. It also sets
   * native-then-builtin loading for the listed DLLs, disables the other listed components, selects
   * OpenGL rendering and limits logging to errors.
   */
  public Map<String, String> environment() {
    var bundle = runtime.resolve("wswine.bundle");
    return Map.of(
      "WINEPREFIX", prefix().toString(),
      "WINEARCH", "win64",
      "WINELOADER", wine().toString(),
      "WINESERVER", bundle.resolve("bin/wineserver").toString(),
      "DYLD_FALLBACK_LIBRARY_PATH", bundle.resolve("lib") + ":/usr/lib",
      "WINEDLLOVERRIDES",
      "d3dx9_31,d3dx9_35,d3dx9_43,x3daudio1_2,x3daudio1_7,xactengine2_9=n,b;"
        + "winemenubuilder.exe,mscoree,mshtml=d",
      "WINE_D3D_CONFIG", "renderer=gl",
      "WINEDEBUG", "-all,err+all");
  }

  /**
   * Expects the builder's command to hold wine and the executable, as from command, followed by
   * game arguments. The list is replaced with the rewritten one and then extended, so the /prefs
   * pair comes after /d3d9.
   */
  public void configure(ProcessBuilder builder) {
    builder.command(gameArguments(builder.command()));
    builder.command().addAll(preferencesArguments());
    builder.environment().putAll(environment());
  }

  /**
   * Blocking: it may run Wine for up to 22 minutes in total, so it refuses the JavaFX application
   * thread.
   */
  public void prepare() throws IOException {
    if (Platform.isFxApplicationThread())
      throw new IOException("Mac game preparation must run in the background");
    if (!Files.isExecutable(wine())) throw new IOException("Bundled Mac Wine runtime is missing: " + wine());
    var manifest = runtime.resolve("runtime-manifest.json");
    // The ready marker ties the prepared prefix to this manifest, settings layout version and Wine binary.
    var signature = hash(manifest) + ":settings-directory-v1:" + wine();
    JsonNode metadata = new ObjectMapper().readTree(manifest.toFile());
    var libraries = new LinkedHashMap<Path, String>();
    // Each library path must be x86/ or x64/ plus a lowercase DLL name. Its bundled copy must
    // match the digest before any prefix work starts, and duplicates or an empty list fail.
    for (var item : metadata.path("libraries")) {
      var path = item.path("path").asText();
      var digest = item.path("sha256").asText();
      if (!path.matches("(?:x86|x64)/[a-z0-9_]+\\.dll") || !digest.matches("[a-f0-9]{64}")) {
        throw new IOException("Invalid Mac game library manifest");
      }
      var source = runtime.resolve("libraries").resolve(path);
      if (!hash(source).equals(digest)) throw new IOException("Mac game library is damaged: " + path);
      if (libraries.put(Path.of(path), digest) != null) throw new IOException("Duplicate game library");
    }
    if (libraries.isEmpty()) throw new IOException("Mac game library pack is empty");
    Files.createDirectories(prefix());
    Files.createDirectories(logs());
    // The lock file lives inside the prefix, so clients sharing a home directory take turns here;
    // a null tryLock and OverlappingFileLockException both mean another preparation holds it.
    try (
      var channel = FileChannel.open(prefix().resolve(".gaf-setup.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
      var lock = channel.tryLock()) {
      if (lock == null) throw new IOException("Another GAP client is preparing the Mac game");
      var readyMarker = prefix().resolve(".gaf-runtime-ready");
      // The fast path skips Wine entirely but still recreates the aliases, because the preferences
      // directory is not part of the signature.
      if (Files.isRegularFile(readyMarker) && Files.readString(readyMarker).equals(signature)
        && Files.isRegularFile(prefix().resolve("system.reg")) && installed(libraries)) {
        installPreferencesAliases();
        return;
      }
      // The version probe fails within a minute when Wine cannot start; wineboot -u then creates
      // or updates the prefix and its system directories.
      run(List.of("--version"), Duration.ofMinutes(1));
      run(List.of("wineboot.exe", "-u"), Duration.ofMinutes(15));
      for (var library : libraries.entrySet()) {
        var target = target(library.getKey());
        if (!Files.isDirectory(target.getParent())) {
          throw new IOException("Wine prefix initialization is incomplete");
        }
        // Each DLL is copied to a temporary file in the target directory and atomically moved over
        // whatever Wine placed there.
        var temporary = Files.createTempFile(target.getParent(), ".gaf-library-", ".dll");
        try {
          Files.copy(runtime.resolve("libraries").resolve(library.getKey()), temporary,
            StandardCopyOption.REPLACE_EXISTING);
          Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
          Files.deleteIfExists(temporary);
        }
      }
      // Registers xactengine2_9.dll in both system directories, each with the regsvr32 from that
      // directory.
      for (var bitness : List.of("system32", "syswow64")) {
        run(List.of("C:\\windows\\" + bitness + "\\regsvr32.exe", "/s",
          "C:\\windows\\" + bitness + "\\xactengine2_9.dll"), Duration.ofMinutes(2));
      }
      // Make Wine report Windows 10 for the current user.
      run(List.of("reg.exe", "add", "HKCU\\Software\\Wine", "/v", "Version",
        "/t", "REG_SZ", "/d", "win10", "/f"), Duration.ofMinutes(2));
      // The registration and registry commands run after the copy, so the hashes are checked again
      // before the prefix counts as ready.
      if (!installed(libraries)) throw new IOException("Wine replaced a game library during preparation");
      installPreferencesAliases();
      // Written only after every step succeeds, so any failure sends the next call down the full
      // path again.
      Files.writeString(readyMarker, signature);
    } catch (OverlappingFileLockException error) {
      throw new IOException("Another GAP client is preparing the Mac game", error);
    }
  }

  /**
   * x64 DLLs go to system32 and all others to syswow64, as in a 64-bit prefix: x86/d3dx9_43.dll
   * maps to drive_c/windows/syswow64/d3dx9_43.dll.
   */
  private Path target(Path entry) {
    var windowsBitness = entry.startsWith("x64") ? "system32" : "syswow64";
    return prefix().resolve("drive_c/windows").resolve(windowsBitness).resolve(entry.getFileName());
  }

  /**
   * True only when every listed DLL is a regular file, not a link, with its expected hash; the
   * first mismatch returns false.
   */
  private boolean installed(Map<Path, String> libraries) throws IOException {
    for (var library : libraries.entrySet()) {
      var target = target(library.getKey());
      if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
        || !hash(target).equals(library.getValue())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Runs the bundled wine with the given arguments and appends combined output to game-setup.log.
   * A timeout or interrupt forcibly kills the process, and the interrupt status is restored before
   * throwing. A nonzero exit fails with the first argument in the message.
   */
  private void run(List<String> arguments, java.time.Duration timeout) throws IOException {
    var command = new ArrayList<String>();
    command.add(wine().toString());
    command.addAll(arguments);
    var builder = new ProcessBuilder(command).redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.appendTo(logs().resolve("game-setup.log").toFile()));
    builder.environment().putAll(environment());
    final Process process;
    try {
      process = builder.start();
    } catch (IOException error) {
      throw new IOException("Mac Wine could not start. On Apple Silicon, install Rosetta 2 "
        + "using macOS. See " + logs().resolve("game-setup.log"), error);
    }
    try {
      if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
        process.destroyForcibly();
        throw new IOException("Mac game setup timed out: " + arguments.get(0));
      }
      if (process.exitValue() != 0) {
        throw new IOException("Mac game setup failed: " + arguments.get(0)
          + ". See " + logs().resolve("game-setup.log"));
      }
    } catch (InterruptedException error) {
      process.destroyForcibly();
      Thread.currentThread().interrupt();
      throw new IOException("Mac game setup interrupted", error);
    }
  }

  /**
   * Streams the file through SHA-256 in 128 KiB chunks and returns lowercase hex, the form the
   * manifests are checked against. SHA-256 must exist on every Java platform, so the catch only
   * guards an unreachable case.
   */
  static String hash(Path file) throws IOException {
    try (InputStream in = Files.newInputStream(file)) {
      var digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[1 << 17];
      for (int n; (n = in.read(buffer)) != -1;) {
        digest.update(buffer, 0, n);
      }
      return HexFormat.of().formatHex(digest.digest());
    } catch (NoSuchAlgorithmException impossible) {
      throw new AssertionError(impossible);
    }
  }
}
