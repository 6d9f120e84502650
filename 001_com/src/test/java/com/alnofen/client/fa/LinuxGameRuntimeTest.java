package com.alnofen.client.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alnofen.client.preferences.LinuxGamePrefs;
import com.alnofen.client.preferences.Preferences;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The custom mode runs the user's launch script, stored under the runtimes folder, through the wrapper. */
class LinuxGameRuntimeTest {

  @TempDir
  Path home;

  @Test
  void customModeWritesTheScriptAndWrapsItsCommand() throws Exception {
    Preferences preferences = new Preferences();
    LinuxGamePrefs linux = preferences.getLinuxGame();
    linux.setMode(LinuxGamePrefs.Mode.CUSTOM);
    linux.setCustomScript("exec wine \"$GAME_PATH\" \"$@\"\n");
    linux.setCommandLineFormat("nice %s");
    Path game = home.resolve("game/bin/ForgedAlliance.exe");

    List<String> command = new LinuxGameRuntime(preferences, home, Map.of()).command(game);

    assertEquals(List.of("nice", "/bin/bash"), command.subList(0, 2));
    assertEquals(game.toString(), command.get(3));
    Path script = Path.of(command.get(2));
    assertEquals(home.resolve(".local/share/alnofen/runtimes/custom-launch"), script.getParent());
    assertEquals("export GAME_PATH=\"$1\"\nexec wine \"$GAME_PATH\" \"$@\"\n", Files.readString(script));
  }
}
