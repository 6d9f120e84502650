/*
 * These tests install, read and uninstall maps in a maps folder under a fresh temp dir, using a
 * new MapService per test. The zip helper writes a one-entry archive, and vaultMap points a
 * MapVersionBean's download URL at it as a file URL, so downloadAndInstallMap needs no network.
 * The tests cover a full install and uninstall with the metadata read from the scenario file. They
 * also cover refusing a zip entry that would land outside the maps folder, reading double-quoted
 * strings that contain apostrophes, and refusing to uninstall an official map.
 */
package com.alnofen.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.StandInClients;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.MapSize;
import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.TaskService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Install puts a vault map's zip into the maps folder as a task that reports its progress, uninstall removes it. */
class MapServiceInstallTest {

  /**
   * The scenario text sets the expected metadata: name 'Twin Lakes' becomes the display name, size
   * {512, 1024} becomes MapSize(512, 1024), map_version = 2 becomes version "2", and the three
   * armies in the one configuration give maxPlayers 3.
   */
  private static final String SCENARIO = """
      version = 3
      ScenarioInfo = {
          name = 'Twin Lakes',
          description = 'Two lakes.',
          type = 'skirmish',
          size = {512, 1024},
          map_version = 2,
          Configurations = {
              ['standard'] = { teams = { { name = 'FFA', armies = {'ARMY_1', 'ARMY_2', 'ARMY_3'} } } },
          },
      }
      """;

  /**
   * The maps folder sits one level below this temp dir, so a file escaping it by "../" lands in
   * tempDir itself, where zipEntryOutsideTheMapsFolderIsRefused looks for it.
   */
  @TempDir
  Path tempDir;
  private Path mapsDirectory;
  private MapService mapService;

  @BeforeEach
  void setUp() {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    // The maps folder isn't created here; installAndUninstall relies on the install creating it,
    // and the other tests create it themselves.
    mapsDirectory = tempDir.resolve("maps");
    Preferences preferences = new Preferences();
    preferences.getForgedAlliance().setMapsDirectory(mapsDirectory);
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(preferences);
    ClientProperties clientProperties = mock(ClientProperties.class, RETURNS_DEEP_STUBS);
    // The API client, mapper and the two later collaborators are null, because installing from a
    // file URL and reading local folders run without them in these tests.
    mapService = new MapService(preferencesService, clientProperties, null, null, null, null, new TaskService(),
        () -> new DownloadMapTask(preferencesService, clientProperties, mock(I18n.class)));
  }

  /**
   * Each call writes to the same map.zip path, so a test holds one archive at a time and a second
   * call overwrites the first.
   */
  private Path zip(String entryName, String content) throws IOException {
    Path zip = tempDir.resolve("map.zip");
    try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
      zipOut.putNextEntry(new ZipEntry(entryName));
      zipOut.write(content.getBytes(StandardCharsets.ISO_8859_1));
      zipOut.closeEntry();
    }
    return zip;
  }

  /**
   * A file: URL lets the download read the local zip through the same URL code path a vault map
   * uses.
   */
  private static MapVersionBean vaultMap(String folderName, Path zip) throws IOException {
    MapVersionBean mapVersion = new MapVersionBean();
    mapVersion.setFolderName(folderName);
    mapVersion.setDownloadUrl(zip.toUri().toURL());
    return mapVersion;
  }

  @Test
  void installAndUninstall() throws Exception {
    MapVersionBean mapVersion = vaultMap("twin_lakes.v0002",
        zip("twin_lakes.v0002/twin_lakes_scenario.lua", SCENARIO));

    // Starting at -1 means any positive value read later proves the install task wrote progress.
    DoubleProperty progress = new SimpleDoubleProperty(-1);
    mapService.downloadAndInstallMap(mapVersion, progress, null).get();

    // Progress updates may arrive after get() returns, so the value is polled with await instead
    // of being read once.
    assertTrue(StandInClients.await(() -> progress.get() > 0));
    assertTrue(Files.isRegularFile(mapsDirectory.resolve("twin_lakes.v0002/twin_lakes_scenario.lua")));
    // The upper-case name still matches, so the installed lookup ignores case in the folder name.
    assertTrue(mapService.isInstalled("TWIN_LAKES.v0002"));
    MapVersionBean installed = mapService.getMapLocallyFromName("twin_lakes.v0002").orElseThrow();
    assertEquals("Twin Lakes", installed.getMap().getDisplayName());
    assertEquals(3, installed.getMaxPlayers());
    assertEquals(new MapSize(512, 1024), installed.getSize());
    assertEquals("2", installed.getVersion().toString());

    // The bean read back from disk is passed in, and uninstall must delete the folder and drop it
    // from the installed list.
    mapService.uninstallMap(installed).get();

    assertFalse(Files.exists(mapsDirectory.resolve("twin_lakes.v0002")));
    assertFalse(mapService.isInstalled("twin_lakes.v0002"));
    assertTrue(mapService.getInstalledMaps().isEmpty());
  }

  @Test
  void zipEntryOutsideTheMapsFolderIsRefused() throws Exception {
    // Resolved against the maps folder, "../evil_scenario.lua" points to
    // tempDir/evil_scenario.lua, so extracting it as written would escape the folder.
    MapVersionBean mapVersion = vaultMap("evil", zip("../evil_scenario.lua", SCENARIO));

    // The refusal comes back as a failed future, which get() wraps in an ExecutionException whose
    // cause carries the message; the null progress property is accepted here.
    ExecutionException error = assertThrows(ExecutionException.class,
        () -> mapService.downloadAndInstallMap(mapVersion, null, null).get());

    assertTrue(error.getCause().getMessage().contains("outside"));
    assertFalse(Files.exists(tempDir.resolve("evil_scenario.lua")));
  }

  @Test
  void aDoubleQuotedNameWithAnApostropheIsReadWhole() throws Exception {
    // The map is written straight into the maps folder without an install, so readMap parses this
    // folder alone.
    Path folder = Files.createDirectories(mapsDirectory.resolve("setons_clutch"));
    // Both strings are double-quoted and contain an apostrophe, so reading must not end the string
    // at the inner single quote.
    Files.writeString(folder.resolve("setons_clutch_scenario.lua"),
        SCENARIO.replace("'Twin Lakes'", "\"Seton's Clutch\"").replace("'Two lakes.'", "\"It's wet.\""));

    MapVersionBean map = mapService.readMap(folder).orElseThrow();

    assertEquals("Seton's Clutch", map.getMap().getDisplayName());
    assertEquals("It's wet.", map.getDescription());
  }

  @Test
  void officialMapsAreNotUninstalled() throws Exception {
    // SCMP_001 is treated as an official map, so the uninstall future fails and the folder created
    // beside it must still be there afterwards.
    MapVersionBean official = new MapVersionBean();
    official.setFolderName("SCMP_001");
    Files.createDirectories(mapsDirectory.resolve("SCMP_001"));

    assertThrows(ExecutionException.class, () -> mapService.uninstallMap(official).get());
    assertTrue(Files.isDirectory(mapsDirectory.resolve("SCMP_001")));
  }
}
