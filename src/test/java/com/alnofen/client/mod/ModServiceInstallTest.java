/*
 * Tests that a mod archive is unpacked into and removed from the configured mods folder, that the
 * newest-mods query returns each mod once at its latest version, and that activated mods are
 * written back into the game preferences file. setUp points a real Preferences object at a fresh
 * temporary directory, so every test starts with an empty mods folder and no preferences file. The
 * install tests share one ModService; the show-room test builds its own service against a local
 * GameServerStandIn server. Futures from the service are joined with get() before any assertion,
 * so the checks see finished file operations.
 */
package com.alnofen.client.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.StandInClients;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.ModVersionBean;
import com.alnofen.client.domain.ModVersionBean.ModType;
import com.alnofen.client.mapstruct.ModMapperImpl;
import com.alnofen.client.mapstruct.PlayerMapperImpl;
import com.alnofen.client.mapstruct.ReviewMapperImpl;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.stub.GameServerStandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Install puts a vault mod into the mods folder, uninstall removes it; activated mods stay in game.prefs.
 * The vault's show rooms list each mod once, as its latest version.
 */
class ModServiceInstallTest {

  /**
   * Its uid must match the uid set on the bean in vaultMod, because installation is checked by
   * looking the mod up under that uid; ui_only = true is what the assertion expecting ModType.UI
   * depends on.
   */
  private static final String MOD_INFO = """
      name = "Better Minimap"
      uid = "7d0a2b3c-0001"
      version = 3
      description = "A larger minimap."
      author = "carol"
      ui_only = true
      """;

  /**
   * JUnit creates a new directory for each test, so files written by one test never reach another.
   */
  @TempDir
  Path tempDir;
  private Path modsDirectory;
  private Path gamePrefs;
  private ModService modService;

  @BeforeEach
  void setUp() {
    modsDirectory = tempDir.resolve("mods");
    gamePrefs = tempDir.resolve("Game.prefs");
    Preferences preferences = new Preferences();
    preferences.getForgedAlliance().setModsDirectory(modsDirectory);
    preferences.getForgedAlliance().setPreferencesFile(gamePrefs);
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(preferences);
    // The deep-stub mock returns mocks for chained getters on ClientProperties instead of null.
    // The three null collaborators mean these tests may only reach code paths that leave them
    // untouched.
    modService = new ModService(preferencesService, mock(ClientProperties.class, RETURNS_DEEP_STUBS), null,
        new ModMapperImpl(), null, null);
  }

  /**
   * Builds a two-entry zip with everything under one top folder, then returns a bean whose
   * download URL is that file's file: URI, so the download reads the local archive and needs no
   * network.
   */
  private ModVersionBean vaultMod() throws IOException {
    Path zip = tempDir.resolve("mod.zip");
    // try-with-resources closes the ZipOutputStream before the bean is returned, which writes the
    // zip's central directory; reading an unclosed archive would fail.
    try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
      zipOut.putNextEntry(new ZipEntry("better_minimap/mod_info.lua"));
      // The Lua text is pure ASCII, so encoding it as ISO-8859-1 gives the same bytes as UTF-8.
      zipOut.write(MOD_INFO.getBytes(StandardCharsets.ISO_8859_1));
      zipOut.closeEntry();
      zipOut.putNextEntry(new ZipEntry("better_minimap/hook/lua/ui/minimap.lua"));
      zipOut.write("-- minimap\n".getBytes(StandardCharsets.ISO_8859_1));
      zipOut.closeEntry();
    }
    ModVersionBean modVersion = new ModVersionBean();
    modVersion.setUid("7d0a2b3c-0001");
    modVersion.setDownloadUrl(zip.toUri().toURL());
    return modVersion;
  }

  @Test
  void installAndUninstall() throws Exception {
    ModVersionBean vaultMod = vaultMod();

    modService.downloadAndInstallMod(vaultMod, null, null).get();

    // The archive's top folder is expected to land directly under the mods directory, keeping its
    // inner path.
    assertTrue(Files.isRegularFile(modsDirectory.resolve("better_minimap/hook/lua/ui/minimap.lua")));
    assertTrue(modService.isInstalled("7d0a2b3c-0001"));
    ModVersionBean installed = modService.getInstalledMod("7d0a2b3c-0001").orElseThrow();
    // The display name and mod type come from the unpacked mod_info.lua, not from the bean handed
    // in, which carries only the uid and URL.
    assertEquals("Better Minimap", installed.getMod().getDisplayName());
    assertEquals(ModType.UI, installed.getModType());

    modService.uninstallMod(vaultMod).get();

    // Uninstall must delete the whole mod folder, not only its files.
    assertFalse(Files.exists(modsDirectory.resolve("better_minimap")));
    assertFalse(modService.isInstalled("7d0a2b3c-0001"));
  }

  @Test
  void showRoomsListEachModAsItsLatestVersion() throws Exception {
    GameServerStandIn.Handle standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
    try {
      PlayerMapperImpl playerMapper = new PlayerMapperImpl();
      ReviewMapperImpl reviewMapper = new ReviewMapperImpl();
      // The generated mapper implementations are built here without a Spring context, so their
      // nested mappers are set by reflection. The mod mapper and review mapper point at each
      // other, which is why both directions are set.
      ReflectionTestUtils.setField(reviewMapper, "playerMapper", playerMapper);
      ModMapperImpl modMapper = new ModMapperImpl();
      ReflectionTestUtils.setField(modMapper, "playerMapper", playerMapper);
      ReflectionTestUtils.setField(modMapper, "reviewMapper", reviewMapper);
      ReflectionTestUtils.setField(reviewMapper, "modMapper", modMapper);
      // Only this test passes a real API client, logged in on the local server as player 1.
      ModService vault = new ModService(null, new ClientProperties(), StandInClients.api(standIn, 1, "alice"),
          modMapper, null, null);

      // Asks for page 1 with page size 10; getT1 takes the list from the returned pair and drops
      // the page count.
      List<ModVersionBean> newest = vault.getNewestModsWithPageCount(10, 1).get(10, TimeUnit.SECONDS).getT1();

      // Each entry is rendered as display name plus version, so a list of exactly two entries
      // proves that older versions of the same mod were left out.
      assertEquals(List.of("Grand Economy 2", "Better Chat UI 1"),
          newest.stream().map(version -> version.getMod().getDisplayName() + " " + version.getVersion()).toList());
      assertEquals(1, newest.getFirst().getReviews().size());
      // The file size is looked up separately from the listing, for the first (newest) entry.
      assertTrue(vault.getFileSize(newest.getFirst()).get(10, TimeUnit.SECONDS) > 0);
    } finally {
      standIn.stop();
    }
  }

  @Test
  void activatedModsPersistInGamePrefs() throws Exception {
    // Seeds the file with an unrelated options table and an active_mods table that enables one
    // other uid.
    Files.writeString(gamePrefs, "options = { selectedlanguage = 'us' }\nactive_mods = {\n    ['old-uid'] = true,\n}\n");
    modService.downloadAndInstallMod(vaultMod(), null, null).get();
    ModVersionBean installed = modService.getInstalledMod("7d0a2b3c-0001").orElseThrow();

    // Overriding replaces the whole active set rather than adding to it, so the uid seeded above
    // must vanish while the options line outside the table is kept.
    modService.overrideActivatedMods(List.of(installed));

    assertEquals(List.of(installed), modService.getActivatedSimAndUIMods());
    String prefs = Files.readString(gamePrefs);
    assertTrue(prefs.contains("selectedlanguage = 'us'"));
    assertFalse(prefs.contains("old-uid"));
  }
}
