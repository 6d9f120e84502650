/*
 * Two tests check that joining a game on a missing map waits for that map. The first drives a real
 * MapService against GameServerStandIn, which is started from a seed file. It downloads a map by
 * folder name into a temporary maps folder, then checks that the folder exists and is reported
 * installed. The second mocks GameService and MapService and holds the map future open by hand. It
 * checks that JoinGameHelper calls joinGame only after that future completes.
 */
package com.alnofen.client.map;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnofen.client.StandInClients;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.GameBean;
import com.alnofen.client.game.GameService;
import com.alnofen.client.game.JoinGameHelper;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.TaskService;
import com.alnofen.stub.GameServerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Joining a game on a map that isn't installed fetches that map from the vault by its folder name, then joins. */
class MapDownloadOnJoinTest {

  @Test
  void aMissingMapIsDownloadedByItsFolderName(@TempDir Path maps) throws Exception {
    // JavaFX can be started only once per JVM, and a second startup throws IllegalStateException,
    // so the catch lets this test run whether or not an earlier test already started the toolkit.
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    // The try-with-resources closes the server handle when the test ends, even if an assertion
    // fails.
    try (GameServerStandIn.Handle standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0)) {
      Preferences preferences = new Preferences();
      // Pointing the maps folder at the JUnit temp dir makes the download land there, and JUnit
      // deletes it afterwards.
      preferences.getForgedAlliance().setMapsDirectory(maps);
      PreferencesService preferencesService = mock(PreferencesService.class);
      when(preferencesService.getPreferences()).thenReturn(preferences);
      // Deep stubs make chained getter calls on the mocked properties return mocks instead of
      // null.
      ClientProperties clientProperties = mock(ClientProperties.class, RETURNS_DEEP_STUBS);
      // The supplier builds a new DownloadMapTask for each download, and the download path runs
      // here with the two null collaborators.
      MapService mapService = new MapService(preferencesService, clientProperties, StandInClients.api(standIn, 2, "bob"),
          StandInClients.mapMapper(), null, null, new TaskService(),
          () -> new DownloadMapTask(preferencesService, clientProperties, mock(I18n.class)));

      // The 20-second timeout fails the test with a TimeoutException instead of letting it hang if
      // the download never completes.
      mapService.downloadIfMissing("desert_arena.v0001").get(20, TimeUnit.SECONDS);

      assertTrue(Files.isDirectory(maps.resolve("desert_arena.v0001")));
      assertTrue(mapService.isInstalled("desert_arena.v0001"));
    }
  }

  @Test
  void theGameIsJoinedOnlyOnceItsMapIsInstalled() {
    GameService gameService = mock(GameService.class);
    // A future that never completes keeps any chain after joinGame from running, so only whether
    // the call happened is observed.
    when(gameService.joinGame(any(), any())).thenReturn(new CompletableFuture<>());
    MapService mapService = mock(MapService.class);
    // The test owns this future, so it decides the moment the map counts as installed.
    CompletableFuture<Void> mapInstalled = new CompletableFuture<>();
    when(mapService.downloadIfMissing("desert_arena.v0001")).thenReturn(mapInstalled);
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(new Preferences());
    GameBean game = new GameBean();
    game.setId(7);
    game.setMapFolderName("desert_arena.v0001");

    new JoinGameHelper(gameService, null, null, null, null, preferencesService, mapService).join(game);
    // This is checked straight after join, while the map future is still pending, so join must not
    // call joinGame before the map is ready.
    verify(gameService, never()).joinGame(any(), any());

    // Completing the future on the test thread runs the stages waiting on it, and the verify on
    // the next line relies on the join happening during this call.
    mapInstalled.complete(null);
    verify(gameService).joinGame(game, null);
  }
}
