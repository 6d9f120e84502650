/*
 * Resolves the Linux launch profile from preferences, turns it into a launch command and
 * environment, and prepares the Wine prefix and downloaded tools before the first launch. Most
 * public methods re-read profile(), so a preferences change takes effect on the next call.
 * prepareDetailed() takes a file lock in the tools directory, then runs download and checksum
 * checks in install(), unpacking in extract(), and wineboot and registry utilities in run(). It
 * finishes by writing a signature marker that isPrepared() compares on later calls. CUSTOM mode
 * skips preparation and instead passes paths to the launch script through GAF_ variables.
 */
package com.alnofen.client.fa;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alnofen.client.preferences.LinuxGamePrefs;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.update.ClientInstallationLayout;
import com.sun.jna.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/** Prepares and starts the Linux game runtime: umu with GE-Proton, system Wine or a custom launch script. */
public final class LinuxGameRuntime {
    /**
     * Used in both the download URL and the install directory, so a new value installs beside
     * older copies instead of replacing them.
     */
    private static final String UMU_VERSION = "1.4.4";
    /**
     * Compared in install() with the lowercase hex that HexFormat produces, so it must stay
     * lowercase and 64 characters long.
     */
    private static final String UMU_SHA256 =
            "eb590691841f7fad3fc3ad8fd5db4ccb87849fe7948e62b28ece7a4ee48cc851";
    /**
     * Part of the readiness signature for non-UMU modes; changing it makes every existing marker
     * mismatch, so preparation runs again.
     */
    private static final String LIBRARIES = "local-game-directx-v1";

    private static final ObjectMapper JSON = new ObjectMapper();
    private final Preferences preferences;
    private final Path home;
    /**
     * Taken from XDG_DATA_HOME only when that value is an absolute path; otherwise it is
     * home/.local/share.
     */
    private final Path data;
    /**
     * Root for the umu and Proton installs, imported game libraries, the setup lock, the setup log
     * and the custom launch script.
     */
    private final Path tools;
    /**
     * Immutable snapshot used for PATH lookups and the USER name, so later changes to the process
     * environment are not seen.
     */
    private final Map<String, String> env;
    /**
     * Redirect.NORMAL follows redirects but not from HTTPS to HTTP.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20))
            .version(HttpClient.Version.HTTP_1_1).followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * Snapshot of the launch settings; prepareDetailed() compares it with a fresh profile() at the
     * end, using record equality over all six components.
     */
    public record Profile(LinuxGamePrefs.Mode mode, String proton, Path prefix, String custom, String wrapper,
                          String script) {}
    /**
     * Phase-only events carry zero bytes and zero total; total is also zero when the server sends
     * no Content-Length.
     */
    public record Progress(String phase, long bytes, long total) { public Progress(String p) { this(p, 0, 0); } }

    public LinuxGameRuntime(Preferences preferences) { this(preferences, Path.of(System.getProperty("user.home")), System.getenv()); }
    public LinuxGameRuntime(Preferences preferences, Path home, Map<String, String> env) {
        this.preferences = preferences;
        // Normalized to an absolute path so that the default data and prefix paths are absolute
        // too.
        this.home = home.toAbsolutePath().normalize();
        // Map.copyOf rejects null keys and values, so the passed map must contain neither.
        this.env = Map.copyOf(env);
        String xdg = env.get("XDG_DATA_HOME");
        // Example: XDG_DATA_HOME="share" is not absolute, so data becomes home/.local/share; a
        // blank value takes the same fallback.
        this.data = xdg != null && !xdg.isBlank() && Path.of(xdg).isAbsolute()
                ? Path.of(xdg).normalize() : this.home.resolve(".local/share");
        // Every downloaded tool lives below this directory, so clearing it forces a full
        // reinstall.
        this.tools = data.resolve("alnofen/runtimes");
    }

    public Path defaultPrefix() { return data.resolve("alnofen/prefix"); }
    /**
     * Throws IllegalArgumentException rather than returning a partial profile, so callers such as
     * validate() and prepareDetailed() fail before doing any I/O.
     */
    public Profile profile() {
        var linux = preferences.getLinuxGame();
        // A missing prefix is treated like an empty one and selects the default prefix.
        String configured = Objects.requireNonNullElse(linux.getPrefix(), "").trim();
        Path prefix = configured.isEmpty() ? defaultPrefix() : Path.of(configured);
        // In CUSTOM mode a relative prefix quietly falls back to the default; in the other modes
        // it reaches the next check and throws.
        if (linux.getMode() == LinuxGamePrefs.Mode.CUSTOM && !prefix.isAbsolute()) prefix = defaultPrefix();
        if (!prefix.isAbsolute()) throw new IllegalArgumentException("Wine prefix must be an absolute path");
        // Example: "/" or "/./" normalizes to the root, which has no parent, so it is rejected.
        if (prefix.normalize().getParent() == null)
            throw new IllegalArgumentException("Wine prefix cannot be the filesystem root");
        String proton = Objects.requireNonNullElse(linux.getProtonVersion(), "");
        // Example: "GE-Proton9-20" matches; "GE-Proton9" does not, because at least one "-number"
        // group is required.
        if (linux.getMode() == LinuxGamePrefs.Mode.UMU
                && !proton.matches("GE-Proton[0-9]+(?:-[0-9]+)+"))
            throw new IllegalArgumentException("Select an exact GE-Proton version");
        return new Profile(linux.getMode(), proton, prefix.normalize(),
                linux.getCustomCommand(), linux.getCommandLineFormat(), linux.getCustomScript());
    }
    /**
     * Runs the wrapper template once with a placeholder executable, so a malformed wrapper fails
     * here rather than at launch.
     */
    public void validate() {
        var profile = profile();
        LinuxCommandTemplate.wrap(profile.wrapper(), List.of("game.exe"));
        if (profile.mode() == LinuxGamePrefs.Mode.CUSTOM
                && (profile.script() == null || profile.script().isBlank()))
            throw new IllegalArgumentException("Enter a Linux launch script");
    }

    /** Builds the full launch command, including the configured wrapper. */
    public List<String> command(Path executable) {
        // The wrapper surrounds the adapter command, so it sees umu-run, wine or the custom script
        // as the program it starts.
        return LinuxCommandTemplate.wrap(profile().wrapper(), adapterCommand(executable));
    }

    /** Builds the command of the selected Linux adapter without the configured wrapper. */
    public List<String> adapterCommand(Path executable) {
        // Reads preferences again, so the command always matches the current settings rather than
        // those from the last preparation.
        var p = profile();
        return switch (p.mode()) {
            case UMU -> List.of(umu().toString(), executable.toAbsolutePath().toString());
            case SYSTEM_WINE -> List.of("wine", executable.toAbsolutePath().toString());
            // The custom script is materialized under tools/custom-launch and receives the game
            // executable.
            case CUSTOM -> LinuxLaunchScript.command(tools.resolve("custom-launch"), p.script(), executable);
        };
    }

    public Map<String, String> launchEnvironment() {
        var p = profile();
        // CUSTOM mode gets only the GAF_ variables and no WINEPREFIX; the umu and Proton paths are
        // passed even if they were never installed.
        if (p.mode() == LinuxGamePrefs.Mode.CUSTOM)
            return Map.of("GAF_PREFIX", p.prefix().toString(), "GAF_UMU", umu().toString(),
                    "GAF_PROTON_PATH", proton(p).toString(),
                    "GAF_LIBRARIES", ClientInstallationLayout.detect().activeDirectory()
                            .resolve("resources/game-runtime").toString(),
                    "GAF_GAME_DIR", preferences.getForgedAlliance().getInstallationPath()
                            .toAbsolutePath().toString());
        var result = new HashMap<String, String>();
        result.put("WINEPREFIX", p.prefix().toString());
        // WINEARCH is set only while the prefix has no system.reg, that is, before Wine has
        // created it; an existing prefix keeps its architecture.
        if (!Files.isRegularFile(p.prefix().resolve("system.reg"))) result.put("WINEARCH", "win64");
        if (p.mode() == LinuxGamePrefs.Mode.UMU) {
            result.put("PROTONPATH", proton(p).toString());
            result.put("PROTON_VERB", "run");
            result.put("GAMEID", "0");
            result.put("PROTONFIXES_DISABLE", "1");
        }
        // Immutable copy, so callers that need extra variables must copy it, as prepareDetailed()
        // does.
        return Map.copyOf(result);
    }

    /**
     * Same layout that install() uses as its destination, umu/<version>/umu-run.
     */
    private Path umu() { return tools.resolve("umu/" + UMU_VERSION + "/umu-run"); }
    private Path proton(Profile p) { return tools.resolve("proton/" + p.proton()); }
    /**
     * Example: SYSTEM_WINE with an empty Proton version gives
     * "2:SYSTEM_WINE::local-game-directx-v1". Changing the mode, the Proton version or the library
     * tag invalidates an existing marker.
     */
    private String signature(Profile p) {
        return p.mode() == LinuxGamePrefs.Mode.UMU
                ? "4:UMU:" + p.proton() + ":open-xact-26.10-v1-game-d3dx-v1"
                : "2:" + p.mode() + ":" + p.proton() + ":" + LIBRARIES;
    }

    /**
     * Each mode's library set installs into the prefix differently, so the presence check must
     * match the mode.
     */
    private boolean runtimeLibrariesPresent(Profile profile) throws IOException {
        return profile.mode() != LinuxGamePrefs.Mode.UMU
                ? LinuxGameLibraries.present(profile.prefix())
                : LinuxProtonLibraries.present(profile.prefix());
    }

    /**
     * All checks must pass; a missing marker or any other IOException while reading makes the
     * result false instead of throwing.
     */
    public boolean isPrepared() {
        var p = profile();
        // CUSTOM mode always counts as prepared, since its script handles its own setup.
        if (p.mode() == LinuxGamePrefs.Mode.CUSTOM) return true;
        try {
            return Files.readString(p.prefix().resolve(".gaf-runtime-ready")).equals(signature(p))
                    && Files.isRegularFile(p.prefix().resolve("system.reg"))
                    && runtimeLibrariesPresent(p)
                    && (p.mode() != LinuxGamePrefs.Mode.UMU
                    || (Files.isExecutable(umu()) && Files.isExecutable(proton(p).resolve("proton"))));
        } catch (IOException ignored) { return false; }
    }

    /** Lists stable GE-Proton releases that have a Linux archive. */
    public List<String> versions() throws IOException {
        // Only the first page of up to 100 releases is requested, so older releases are not
        // listed.
        var releases = api("https://api.github.com/repos/GloriousEggroll/proton-ge-custom/releases?per_page=100");
        var result = new ArrayList<String>();
        for (var release : releases) {
            String tag = release.path("tag_name").asText();
            // Keeps only exact version tags of releases that are neither prereleases nor drafts
            // and that have a matching archive asset.
            if (tag.matches("GE-Proton[0-9]+(?:-[0-9]+)+") && !release.path("prerelease").asBoolean()
                    && !release.path("draft").asBoolean() && asset(release, tag) != null) result.add(tag);
        }
        return result;
    }

    /**
     * Reduces the detailed progress to its phase name for callers that do not show byte counts.
     */
    public synchronized void prepare(Consumer<String> progress) throws IOException {
        prepareDetailed(value -> progress.accept(value.phase()));
    }

    public synchronized void prepareDetailed(Consumer<Progress> progress) throws IOException {
        var p = profile();
        // Invalid settings fail here with IllegalArgumentException, before the platform checks and
        // before any file is touched.
        validate();
        if (p.mode() == LinuxGamePrefs.Mode.CUSTOM) return;
        // Fast path without taking the lock; it is checked again once the lock is held.
        if (isPrepared()) return;
        if (!Platform.isLinux()) throw new IOException("Runtime preparation is available on Linux only");
        // Downloads and Wine processes can block for minutes, so running on the JavaFX thread is
        // refused.
        if (javafx.application.Platform.isFxApplicationThread())
            throw new IOException("Runtime preparation must run in the background");
        // The tools directory must exist before the lock file can be opened inside it.
        privateDirectory(tools);
        // tryLock does not wait: it returns null when another process holds the lock and throws
        // OverlappingFileLockException when another channel in this JVM does. synchronized covers
        // only this instance.
        try (var channel = FileChannel.open(tools.resolve(".setup.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             var lock = channel.tryLock()) {
            if (lock == null) throw new IOException("Another client is preparing the Linux runtime");
            // Run under the lock so two clients cannot move the old prefix at the same time.
            migrateDefaultPrefix();
            // Another client may have finished preparation while this one waited for the lock.
            if (isPrepared()) return;
            var log = tools.resolve("setup.log");
            // Truncates the log at the start of each run; every later run() call appends to it.
            Files.writeString(log, "GAF runtime setup: " + p.mode() + ' ' + p.proton() + '\n');
            var baseEnvironment = new HashMap<>(launchEnvironment());
            // Setup commands use a different Proton verb from launches, and WINEDEBUG=-all turns
            // off Wine debug output so the log stays small.
            baseEnvironment.put("PROTON_VERB", "waitforexitandrun");
            baseEnvironment.put("WINEDEBUG", "-all");
            // Built before the prefix exists; it stays null outside UMU mode, which later skips
            // the Proton library steps.
            var protonLibraries = p.mode() == LinuxGamePrefs.Mode.UMU
                    ? new LinuxProtonLibraries(ClientInstallationLayout.detect().activeDirectory()
                    .resolve("resources/game-runtime"),
                    preferences.getForgedAlliance().getInstallationPath(),
                    tools.resolve("game-libraries"), p.prefix())
                    : null;
            LinuxGameLibraries gameLibraries = null;
            // In SYSTEM_WINE mode the game's libraries are imported before the prefix is created,
            // so a missing game fails early.
            if (p.mode() == LinuxGamePrefs.Mode.SYSTEM_WINE) {
                progress.accept(new Progress("importing"));
                gameLibraries = LinuxGameLibraries.fromGame(
                        ClientInstallationLayout.detect().activeDirectory().resolve("resources/game-runtime"),
                        preferences.getForgedAlliance().getInstallationPath(),
                        tools.resolve("game-libraries"));
            }
            // The 0700 mode applies only to directories created now; an existing prefix keeps its
            // permissions.
            privateDirectory(p.prefix());
            progress.accept(new Progress("tools"));
            if (p.mode() == LinuxGamePrefs.Mode.UMU) {
                // The umu archive is a Python zipapp, so python3 must be on PATH.
                requireExecutable("python3");
                // install() returns at once when umu-run and its artifact marker are already
                // present.
                install("https://github.com/Open-Wine-Components/umu-launcher/releases/download/"
                                + UMU_VERSION + "/umu-launcher-" + UMU_VERSION + "-zipapp.tar",
                        UMU_SHA256, tools.resolve("umu/" + UMU_VERSION), "umu-run", false, "tools", progress);
                // Proton is downloaded only when its proton executable is missing or not
                // executable.
                if (!Files.isExecutable(proton(p).resolve("proton"))) {
                    var release = api("https://api.github.com/repos/GloriousEggroll/proton-ge-custom/releases/tags/" + p.proton());
                    var asset = asset(release, p.proton());
                    if (asset == null) throw new IOException("No Linux x86_64 archive for this Proton version");
                    String digest = asset.path("digest").asText();
                    // The digest comes from the release metadata as "sha256:" plus 64 hex digits;
                    // substring(7) removes that prefix.
                    if (!digest.matches("sha256:[0-9a-f]{64}")) throw new IOException("Proton release has no SHA-256 checksum");
                    progress.accept(new Progress("proton"));
                    install(asset.path("browser_download_url").asText(), digest.substring(7),
                            proton(p), "proton", true, "proton", progress);
                }
            } else requireExecutable("wine");
            progress.accept(new Progress("prefix"));
            // wineboot -u creates or updates the prefix; the 30-minute limit covers a first start
            // that builds a whole new prefix.
            run(p.mode() == LinuxGamePrefs.Mode.UMU
                    ? List.of(umu().toString(), "wineboot.exe", "-u") : List.of("wine", "wineboot.exe", "-u"),
                    baseEnvironment, log, Duration.ofMinutes(30));
            progress.accept(new Progress("libraries"));
            if (protonLibraries != null) {
                protonLibraries.install(p.prefix());
                // The directory's name is reused below to form the Windows path
                // C:\windows\<name>\xactengine2_9.dll.
                var directory = LinuxProtonLibraries.directory(p.prefix());
                // Keeps a copy of user.reg under a random name before the registry changes; each
                // preparation adds another copy.
                Files.copy(p.prefix().resolve("user.reg"),
                        p.prefix().resolve("gaf-wine-registry-" + UUID.randomUUID() + ".reg"));
                // native,builtin makes Wine load the DLL copy in the prefix before its own
                // built-in version.
                for (var dll : List.of("xactengine2_9", "d3dx9_35")) {
                    run(runtimeUtility(p, directory.resolve("reg.exe"),
                            "add", "HKCU\\Software\\Wine\\DllOverrides", "/v", dll, "/t", "REG_SZ",
                            "/d", "native,builtin", "/f"), baseEnvironment, log, Duration.ofMinutes(2));
                }
                // Registers the XACT engine in the directory where the Proton libraries were
                // installed.
                run(runtimeUtility(p, directory.resolve("regsvr32.exe"), "/s",
                        "C:\\windows\\" + directory.getFileName() + "\\xactengine2_9.dll"),
                        baseEnvironment, log, Duration.ofMinutes(2));
            }
            if (gameLibraries != null) {
                gameLibraries.install(p.prefix());
                var registryBackup = p.prefix().resolve("gaf-wine-registry-" + UUID.randomUUID() + ".reg");
                Files.copy(p.prefix().resolve("user.reg"), registryBackup);
                var system32 = p.prefix().resolve("drive_c/windows/system32");
                // Adds one override for each DLL that LinuxGameLibraries installs.
                for (var dll : LinuxGameLibraries.DLLS) {
                    run(runtimeUtility(p, system32.resolve("reg.exe"),
                            "add", "HKCU\\Software\\Wine\\DllOverrides", "/v", dll,
                            "/t", "REG_SZ", "/d", "native,builtin", "/f"), baseEnvironment, log, Duration.ofMinutes(2));
                }
                // Registers the engine in each Windows system directory that exists; syswow64
                // exists only in a 64-bit prefix.
                for (var directory : List.of("syswow64", "system32")) {
                    var path = p.prefix().resolve("drive_c/windows/" + directory);
                    if (Files.isDirectory(path)) run(runtimeUtility(p, path.resolve("regsvr32.exe"), "/s",
                            "C:\\windows\\" + directory + "\\xactengine2_9.dll"),
                            baseEnvironment, log, Duration.ofMinutes(2));
                }
                // Running Wine can replace the installed files, so they are checked again after
                // the registry steps.
                if (!gameLibraries.installed(p.prefix()))
                    throw new IOException("Wine changed the installed DirectX libraries; repeat preparation");
            }
            // Final check of the same condition that isPrepared() uses for the libraries.
            if (!runtimeLibrariesPresent(p))
                throw new IOException("The selected runtime is missing game DirectX / XACT libraries");
            // Preferences edited during the long setup would make the marker describe settings
            // that were never prepared.
            if (!p.equals(profile()))
                throw new IOException("Runtime settings changed during preparation; repeat setup");
            // Written last, so a failure at any earlier step leaves isPrepared() false and the
            // next call repeats preparation.
            Files.writeString(p.prefix().resolve(".gaf-runtime-ready"), signature(p));
            progress.accept(new Progress("ready"));
        } catch (OverlappingFileLockException error) {
            // Reports lock contention within this JVM with the same message as contention between
            // processes.
            throw new IOException("Another client is preparing the Linux runtime", error);
        }
    }

    /** Moves a prepared previous default prefix to the current default location and links the old path to it. */
    void migrateDefaultPrefix() throws IOException {
        // Skipped when the user has configured a prefix, because only the default location moves.
        if (preferences.getLinuxGame().getPrefix() != null
                && !preferences.getLinuxGame().getPrefix().isBlank()) return;
        var legacy = data.resolve("gaf-prefix");
        var target = defaultPrefix();
        // Moves only an old prefix that is a real directory, not a link, and has a readiness
        // marker, and only while nothing exists at the new path.
        if (!Files.isDirectory(legacy, LinkOption.NOFOLLOW_LINKS)
                || !Files.isRegularFile(legacy.resolve(".gaf-runtime-ready"))
                || Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return;
        // Reads the environment of every numeric /proc entry to find running processes that use
        // the old prefix.
        try (var processes = Files.list(Path.of("/proc"))) {
            for (var process : processes
                    .filter(path -> path.getFileName().toString().matches("[0-9]+")).toList()) {
                boolean inUse = false;
                try {
                    for (var value : new String(Files.readAllBytes(process.resolve("environ")),
                            StandardCharsets.UTF_8).split("\0")) {
                        // Example: WINEPREFIX=/home/u/.local/share/gaf-prefix equals the legacy
                        // path and blocks the move. Relative values are resolved against this
                        // JVM's working directory.
                        if (value.startsWith("WINEPREFIX=") && Path.of(value.substring(11))
                                .toAbsolutePath().normalize().equals(legacy)) inUse = true;
                    }
                } catch (IOException ignored) { /* Process ended or its environment is not readable. */ }
                if (inUse) throw new IOException("Close applications using the old Wine prefix before moving it");
            }
        }
        // Creates the parent of the new default prefix, because the move does not create it.
        Files.createDirectories(target.getParent());
        // No copy options, so the move fails if the target appeared meanwhile.
        Files.move(legacy, target);
        try {
            // The symbolic link keeps the old path usable for anything that still refers to it.
            Files.createSymbolicLink(legacy, target);
        } catch (IOException failure) {
            // Moves the prefix back so that a failure leaves the old layout unchanged.
            Files.move(target, legacy);
            throw failure;
        }
    }

    /**
     * Runs a Windows utility inside the prefix through umu or wine, the same runner the selected
     * mode uses for wineboot.
     */
    private List<String> runtimeUtility(Profile profile, Path executable, String... arguments) {
        var command = new ArrayList<String>();
        command.add(profile.mode() == LinuxGamePrefs.Mode.UMU ? umu().toString() : "wine");
        command.add(executable.toString());
        command.addAll(List.of(arguments));
        return command;
    }

    /** Links the game preferences directory into the Wine prefix and returns the matching /prefs arguments. */
    public List<String> gamePreferencesArguments() throws IOException {
        var profile = profile();
        if (profile.mode() == LinuxGamePrefs.Mode.CUSTOM) return List.of();
        var source = preferences.getForgedAlliance().getPreferencesFile();
        if (source == null) return List.of();
        source = source.toAbsolutePath().normalize();
        // A symbolic link to the preferences file is resolved, so the link below points at the
        // real file's directory.
        if (Files.isSymbolicLink(source)) source = source.toRealPath();
        String filename = source.getFileName().toString();
        // A backslash or colon would change the Windows path passed in the /prefs argument.
        if (filename.contains("\\") || filename.contains(":"))
            throw new IOException("Invalid game preferences filename");
        Files.createDirectories(source.getParent());
        var directory = source.getParent().toRealPath();
        // UMU prefixes keep user data under "steamuser"; system Wine uses the login name, falling
        // back to the user.name property.
        String user = profile.mode() == LinuxGamePrefs.Mode.UMU
                ? "steamuser" : env.getOrDefault("USER", System.getProperty("user.name"));
        // The name becomes a path element below drive_c/users, so separators and ".." are
        // rejected.
        if (user.isBlank() || user.contains("/") || user.contains("\\") || user.equals(".."))
            throw new IOException("Invalid Wine user name");

        // The alias is derived from the directory, so the same directory always gets the same link name.
        String alias = "gaf-settings-" + UUID.nameUUIDFromBytes(
                directory.toString().getBytes(StandardCharsets.UTF_8));
        // The alias link sits inside the game's own settings folder within the prefix.
        var link = profile.prefix().resolve("drive_c/users").resolve(user)
                .resolve("AppData/Local/Gas Powered Games/Supreme Commander Forged Alliance")
                .resolve(alias);
        Files.createDirectories(link.getParent());
        try {
            Files.createSymbolicLink(link, directory);
        } catch (FileAlreadyExistsException exists) {
            // An existing entry is accepted only if it is a link that resolves to the same
            // directory, which makes repeated calls succeed.
            if (!Files.isSymbolicLink(link) || !Files.isSameFile(link, directory))
                throw new IOException("Game preferences directory is already used: " + link, exists);
        }
        // The game receives the alias and the file name, joined with a Windows separator.
        return List.of("/prefs", alias + "\\" + filename);
    }

    /**
     * Example: tag "GE-Proton9-20" matches "GE-Proton9-20.tar.gz" or
     * "GE-Proton9-20-x86_64.tar.gz"; the first match is used, and null means no such archive.
     */
    private static JsonNode asset(JsonNode release, String tag) {
        for (var asset : release.path("assets")) {
            String name = asset.path("name").asText();
            if (name.equals(tag + ".tar.gz") || name.equals(tag + "-x86_64.tar.gz")) return asset;
        }
        return null;
    }

    /**
     * Reading one byte past the limit tells a body of exactly 8 MiB apart from a larger one.
     */
    private JsonNode api(String url) throws IOException {
        try (var body = response(url).body()) {
            // Release metadata is limited to 8 MiB.
            byte[] bytes = body.readNBytes(8 * 1024 * 1024 + 1);
            if (bytes.length > 8 * 1024 * 1024) throw new IOException("Release metadata is too large");
            return JSON.readTree(bytes);
        }
    }

    /**
     * Only HTTPS requests to the two listed hosts without user info are sent; any status other
     * than 200 closes the body and throws.
     */
    private HttpResponse<InputStream> response(String url) throws IOException {
        URI uri = URI.create(url);
        if (!"https".equals(uri.getScheme()) || !Set.of("github.com", "api.github.com").contains(uri.getHost())
                || uri.getUserInfo() != null) throw new IOException("Untrusted runtime download address");
        try {
            var response = http.send(HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(15))
                            .header("User-Agent", "AlnoFen-Linux-runtime").GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                response.body().close();
                throw new IOException("Runtime download HTTP " + response.statusCode());
            }
            return response;
        } catch (InterruptedException error) {
            // Restores the interrupt flag so callers can still see the cancellation.
            Thread.currentThread().interrupt();
            throw new IOException("Runtime download cancelled", error);
        }
    }

    /**
     * Downloads into a staging directory, checks the SHA-256, extracts, finds the directory that
     * holds the executable and moves it to destination.
     */
    private void install(String url, String digest, Path destination, String executable,
                         boolean gzip, String phase, Consumer<Progress> progress) throws IOException {
        // An install counts as complete only when the executable and its artifact marker both
        // exist, so an interrupted install is redone.
        if (Files.isExecutable(destination.resolve(executable))
                && Files.isRegularFile(destination.resolve(".gaf-artifact"))) return;
        Files.createDirectories(destination.getParent());
        // Staging sits inside tools, so the final atomic move stays on one file system.
        var staging = Files.createTempDirectory(tools, ".install-");
        try {
            var archive = staging.resolve("payload");
            MessageDigest hash;
            try { hash = MessageDigest.getInstance("SHA-256"); } catch (Exception error) { throw new IOException(error); }
            var response = response(url);
            // A missing Content-Length gives a total of 0.
            long total = response.headers().firstValueAsLong("Content-Length").orElse(0);
            try (var input = response.body(); var output = Files.newOutputStream(archive)) {
                // next starts at 0, so the first chunk always reports progress.
                byte[] buffer = new byte[128 * 1024]; long copied = 0, next = 0; int read;
                while ((read = input.read(buffer)) >= 0) {
                    // Downloads are capped at 2 GiB.
                    if ((copied += read) > 2L * 1024 * 1024 * 1024)
                        throw new IOException("Runtime archive is too large");
                    hash.update(buffer, 0, read); output.write(buffer, 0, read);
                    // Progress is reported at most about every 250 ms, since nanoTime differences
                    // are in nanoseconds.
                    if (System.nanoTime() >= next) { progress.accept(new Progress(phase, copied, total)); next = System.nanoTime() + 250_000_000; }
                }
            }
            // The hash covers the archive bytes exactly as downloaded, before any decompression.
            if (!HexFormat.of().formatHex(hash.digest()).equals(digest))
                throw new IOException("Runtime archive SHA-256 mismatch");
            progress.accept(new Progress("extracting"));
            var files = staging.resolve("files");
            Files.createDirectory(files);
            try (var input = Files.newInputStream(archive)) {
                // Only Proton archives are gzip-compressed; the umu archive is a plain tar.
                extract(gzip ? new GZIPInputStream(input) : input, files);
            }
            Path source;
            // Depth 2 allows the executable at the top of the archive or one directory below it,
            // for example files/GE-Proton9-20/proton. There must be exactly one match.
            try (var children = Files.walk(files, 2)) {
                var matches = children.filter(path -> path.getFileName().toString().equals(executable)
                        && Files.isRegularFile(path)).toList();
                if (matches.size() != 1) throw new IOException("Unexpected runtime archive layout");
                source = matches.get(0).getParent();
            }
            if (!Files.isExecutable(source.resolve(executable)))
                throw new IOException("Runtime executable is missing execute permission");
            // The marker holds the checked digest and travels with the directory when it is moved.
            Files.writeString(source.resolve(".gaf-artifact"), digest);
            // An existing destination, such as an incomplete earlier install, is renamed aside
            // rather than deleted.
            if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS))
                Files.move(destination, destination.resolveSibling(destination.getFileName() + ".incomplete-" + UUID.randomUUID()));
            // ATOMIC_MOVE means the destination path either is absent or holds the complete tree.
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // Deletes the staging tree deepest-first on success and on failure; after a successful
            // move only the archive and empty directories remain.
            try (var paths = Files.walk(staging)) {
                for (var path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Unpacks a tar stream into root and rejects entries or links that point outside root.
     */
    public static void extract(InputStream input, Path root) throws IOException {
        root = root.toAbsolutePath().normalize();
        // Links are collected first and created only after all regular files exist.
        record Link(Path path, Path target, boolean symbolic) {}
        var links = new ArrayList<Link>();
        // Limits on entry count and expanded size stop malformed archives from consuming resources.
        long expanded = 0, entries = 0;
        try (var tar = new TarArchiveInputStream(input)) {
            for (TarArchiveEntry entry; (entry = tar.getNextTarEntry()) != null;) {
                // Sizes come from the entry headers, and the total is checked as each header is
                // read.
                if (++entries > 200_000 || (expanded += entry.getSize()) > 8L * 1024 * 1024 * 1024)
                    throw new IOException("Expanded runtime archive is too large");
                Path path = safeEntry(root, entry.getName());
                if (entry.isDirectory()) Files.createDirectories(path);
                else if (entry.isSymbolicLink() || entry.isLink()) {
                    // A symbolic link target is resolved from the entry's directory, a hard link
                    // target from the archive root.
                    Path target = entry.isSymbolicLink()
                            ? path.getParent().resolve(entry.getLinkName()).normalize()
                            : safeEntry(root, entry.getLinkName());
                    // Links must stay inside the archive; symbolic links are later stored relative to their directory.
                    if (!target.startsWith(root) || Path.of(entry.getLinkName()).isAbsolute())
                        throw new IOException("Runtime link escapes its archive");
                    links.add(new Link(path, target, entry.isSymbolicLink()));
                } else if (entry.isFile()) {
                    Files.createDirectories(path.getParent());
                    try (var output = Files.newOutputStream(path, StandardOpenOption.CREATE_NEW)) {
                        tar.transferTo(output);
                    }
                    // Any execute bit becomes rwxr-xr-x and everything else rw-r--r--; on other
                    // platforms the default permissions stay.
                    if (Platform.isLinux()) Files.setPosixFilePermissions(path,
                            PosixFilePermissions.fromString((entry.getMode() & 0111) != 0
                                    ? "rwxr-xr-x" : "rw-r--r--"));
                } else throw new IOException("Unsupported runtime archive entry");
            }
        }
        // Links are created after all files, so hard link targets that appear later in the archive exist.
        for (var link : links) {
            // A link placed below a directory that is itself a symbolic link could write outside
            // root, so such nesting is refused.
            for (Path parent = link.path().getParent(); !parent.equals(root); parent = parent.getParent()) {
                if (Files.isSymbolicLink(parent)) throw new IOException("Runtime archive nests a link under another link");
            }
            Files.createDirectories(link.path().getParent());
            if (link.symbolic()) {
                // Stored as a relative target, so the tree can be moved later by install() and
                // still resolve.
                Files.createSymbolicLink(link.path(), link.path().getParent().relativize(link.target()));
            } else {
                // NOFOLLOW_LINKS makes a hard link to a symbolic link fail here.
                if (!Files.isRegularFile(link.target(), LinkOption.NOFOLLOW_LINKS))
                    throw new IOException("Invalid runtime hard link target");
                Files.createLink(link.path(), link.target());
            }
        }
        // Chains of links can only be judged once they all exist, so each link is resolved to its
        // real path at the end.
        Path realRoot = root.toRealPath();
        for (var link : links) {
            if (!link.path().toRealPath().startsWith(realRoot))
                throw new IOException("Runtime archive link resolves outside its directory");
        }
    }

    /**
     * Example: "a/../../x" normalizes to a path above root and is rejected; absolute names and
     * backslashes are refused before resolving.
     */
    private static Path safeEntry(Path root, String name) throws IOException {
        if (name.startsWith("/") || name.contains("\\")) throw new IOException("Unsafe runtime archive path");
        Path value = root.resolve(name).normalize();
        if (!value.startsWith(root)) throw new IOException("Runtime archive path escapes its directory");
        return value;
    }

    private void requireExecutable(String name) throws IOException {
        // Searches the PATH from the constructor's snapshot and skips empty entries.
        for (var directory : env.getOrDefault("PATH", "").split(":"))
            if (!directory.isBlank() && Files.isExecutable(Path.of(directory).resolve(name))) return;
        throw new IOException("Required Linux program is not installed: " + name);
    }

    /**
     * The 0700 mode applies only to newly created directories, and a non-POSIX file system rejects
     * the attribute.
     */
    private static void privateDirectory(Path path) throws IOException {
        Files.createDirectories(path, PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString("rwx------")));
    }

    private static void run(List<String> command, Map<String, String> env, Path log, Duration limit)
            throws IOException {
        // stderr joins stdout, and both are appended to the log that prepareDetailed() created.
        var builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()));
        // Adds to the inherited environment rather than replacing it, so PATH and the display
        // variables stay set.
        builder.environment().putAll(env);
        var process = builder.start();
        try {
            // On timeout the child processes are asked to end first, then the process itself;
            // destroy is not forced.
            if (!process.waitFor(limit.toSeconds(), TimeUnit.SECONDS)) {
                process.descendants().forEach(ProcessHandle::destroy);
                process.destroy();
                throw new IOException("Linux runtime setup timed out; see " + log);
            }
            // Only a zero exit code counts as success.
            if (process.exitValue() != 0) throw new IOException("Linux runtime setup failed (" + process.exitValue() + "); see " + log);
        } catch (InterruptedException error) {
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Linux runtime setup cancelled", error);
        }
    }
}
