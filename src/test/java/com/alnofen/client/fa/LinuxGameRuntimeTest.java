/*
 * Checks LinuxGameRuntime in two ways. In CUSTOM mode, command writes the user's script under the
 * home's runtimes folder, with a line exporting GAME_PATH from "$1". The returned command is the
 * format's prefix, then /bin/bash, the script path and the game path. extract must unpack a tar
 * whose symlink entry points at a sibling file even when the target root itself lies behind a
 * symlinked directory.
 */
package com.alnofen.client.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alnofen.client.preferences.LinuxGamePrefs;
import com.alnofen.client.preferences.Preferences;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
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
    // The format puts "nice" in front of the wrapped command, which is why the command starts with
    // "nice".
    linux.setCommandLineFormat("nice %s");
    Path game = home.resolve("game/bin/ForgedAlliance.exe");

    // An empty map is passed as the third argument, so nothing from the real environment affects
    // the command.
    List<String> command = new LinuxGameRuntime(preferences, home, Map.of()).command(game);

    // The command is laid out as: index 0 "nice", 1 "/bin/bash", 2 the script path, 3 the game
    // path passed as "$1".
    assertEquals(List.of("nice", "/bin/bash"), command.subList(0, 2));
    assertEquals(game.toString(), command.get(3));
    Path script = Path.of(command.get(2));
    assertEquals(home.resolve(".local/share/alnofen/runtimes/custom-launch"), script.getParent());
    // The export line is prepended, so "$GAME_PATH" in the user's script is the first argument.
    assertEquals("export GAME_PATH=\"$1\"\nexec wine \"$GAME_PATH\" \"$@\"\n", Files.readString(script));
  }

  @Test
  void extractsAnArchiveWithALinkIntoADirectoryReachedThroughALink() throws Exception {
    Path real = Files.createDirectories(home.resolve("real"));
    // "files" is created through the "linked" symlink, so the extraction root is reached only
    // through that link.
    Path root = Files.createDirectories(Files.createSymbolicLink(home.resolve("linked"), real).resolve("files"));
    ByteArrayOutputStream archive = new ByteArrayOutputStream();
    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(archive)) {
      TarArchiveEntry file = new TarArchiveEntry("bin/wine");
      // The size of 2 matches the two bytes of "#!" written next.
      file.setSize(2);
      tar.putArchiveEntry(file);
      tar.write("#!".getBytes());
      tar.closeArchiveEntry();
      // The link target "wine" is relative, so it resolves inside bin next to the link.
      TarArchiveEntry link = new TarArchiveEntry("bin/wine64", TarConstants.LF_SYMLINK);
      link.setLinkName("wine");
      tar.putArchiveEntry(link);
      tar.closeArchiveEntry();
    }

    LinuxGameRuntime.extract(new ByteArrayInputStream(archive.toByteArray()), root);

    // toRealPath follows both the archive's link and the directory link, so both sides end at the
    // file under "real".
    assertEquals(real.toRealPath().resolve("files/bin/wine"), root.resolve("bin/wine64").toRealPath());
  }
}
