/*
 * Describes what to launch: an executable, its init file, whether the experimental engine is used
 * and an optional game Lua archive. standard points at the stock executable in the configured bin
 * directory with a relative init.lua, while gapEngine checks the required files on disk first and
 * throws GameLaunchException with a message key when one is missing.
 */
package com.alnofen.client.fa;

import com.alnofen.client.engine.GapEngineInstaller;
import com.alnofen.client.game.error.GameLaunchException;
import com.alnofen.client.preferences.Preferences;

import java.nio.file.Files;
import java.nio.file.Path;

public record GameLaunchTarget(
        Path executable,
        Path initFile,
        boolean experimental,
        Path gameLuaArchive
) {
    /**
     * Leaves gameLuaArchive null for targets that do not carry an archive.
     */
    public GameLaunchTarget(Path executable, Path initFile, boolean experimental) {
        this(executable, initFile, experimental, null);
    }

    public static GameLaunchTarget standard(Preferences preferences) {
        return new GameLaunchTarget(
                preferences.getData().getBinDirectory().resolve("ForgedAlliance.exe"),
                Path.of("init.lua"),
                false
        );
    }

    public static GameLaunchTarget gapEngine(Preferences preferences, Path executable) {
        return gapEngine(preferences, executable, null);
    }

    public static GameLaunchTarget gapEngine(
            Preferences preferences,
            Path executable,
            Path gameLuaArchive
    ) {
        Path initFile = preferences.getData().getBinDirectory().resolve("init.lua")
                .toAbsolutePath().normalize();
        requireFile(executable);
        requireFile(initFile);
        // When a GAME_LUA_DESCRIPTOR file sits next to the executable, the target must carry the
        // archive, so a null archive fails the launch here and the overlay checks below are
        // skipped.
        if (Files.isRegularFile(executable.getParent().resolve(GapEngineInstaller.GAME_LUA_DESCRIPTOR))) {
            if (gameLuaArchive == null) {
                throw new GameLaunchException(
                        "Gap Engine game UI is unavailable",
                        null,
                        "gapEngine.update.failed"
                );
            }
            requireFile(gameLuaArchive);
            return new GameLaunchTarget(
                    executable,
                    initFile,
                    true,
                    gameLuaArchive.toAbsolutePath()
            );
        }
        // Otherwise the game files come from an overlay directory: gapengine if present, else
        // fafengine; all three replay and game-main scripts must exist in it.
        Path overlay = executable.getParent().resolve("gapengine");
        if (!Files.isDirectory(overlay)) {
            overlay = executable.getParent().resolve("fafengine");
        }
        for (String required : new String[]{
                "lua/replay/state.lua",
                "lua/replay/timeline.lua",
                "lua/ui/game/gamemain.lua"
        }) {
            requireFile(overlay.resolve(required));
        }
        return new GameLaunchTarget(executable, initFile, true);
    }

    private static void requireFile(Path path) {
        if (!Files.isRegularFile(path)) {
            throw new GameLaunchException(
                    "Gap Engine file missing: " + path,
                    null,
                    "settings.gapEngine.missingFile",
                    path
            );
        }
    }
}
