/*
 * Command-line entry that takes one of four modes and the game payload directory, finds the game
 * installation under the user's home (installing it first for setup) and prints the SHA-256 of the
 * installed engine executable. verify stops there on any OS; the other modes require macOS and
 * prepare the Wine compatibility runtime, and only play goes on to launch the game and exit with
 * its status.
 */
package com.alnofen.client.fa;

import com.alnofen.client.engine.GapEngineInstaller;
import com.sun.jna.Platform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Command-line helper that sets up, checks, verifies or starts the offline game on macOS. */
public final class MacGameTool {
    private MacGameTool() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !Set.of("setup", "check", "play", "verify").contains(args[0])) {
            throw new IllegalArgumentException("Expected setup|check|play|verify and the game payload directory");
        }
        Path home = Path.of(System.getProperty("user.home"));
        // The runtime folder sits beside the nativeDir folder: nativeDir=/App/Contents/lib gives
        // /App/Contents/resources/game-runtime.
        Path native_ = Path.of(System.getProperty("nativeDir", "lib")).toAbsolutePath()
                .getParent().resolve("resources/game-runtime");
        // Only setup reads the payload directory; the other modes ignore args[1] and use the
        // existing installation.
        MacGameBootstrap.Installation installation = args[0].equals("setup")
                ? MacGameBootstrap.install(Path.of(args[1]), home, System.out::println)
                : MacGameBootstrap.current(home);
        Path executable = new GapEngineInstaller().installedExecutable(installation.data().resolve("gap-engine"));
        System.out.println("Verified Gap Engine SHA-256: " + MacGameRuntime.hash(executable));
        if (args[0].equals("verify")) return;
        if (!Platform.isMac()) throw new IllegalStateException("The Wine game runtime requires macOS");

        MacGameRuntime gameRuntime = new MacGameRuntime(native_, home, installation.preferences());
        System.out.println("Preparing the game compatibility environment...");
        gameRuntime.prepare();
        System.out.println("Game environment ready. Settings and saves: "
                + installation.preferences().getParent());
        if (!args[0].equals("play")) return;
        // Game arguments follow the runtime's wrapper command, the working directory is data/bin,
        // and the tool's own exit code mirrors the game's.
        List<String> command = new ArrayList<>(gameRuntime.command(executable));
        command.addAll(List.of("/init", installation.data().resolve("bin/init.lua").toString(),
                "/nobugreport", "/log", gameRuntime.logs().resolve("game-offline.log").toString()));
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(installation.data().resolve("bin").toFile())
                .inheritIO();
        gameRuntime.configure(builder);
        System.out.println("Starting the offline game menu...");
        System.exit(builder.start().waitFor());
    }
}
