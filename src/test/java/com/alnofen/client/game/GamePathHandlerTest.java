/*
 * Runs GamePathHandler.downloadGame against a GameServerStandIn loaded from a seed file, with a
 * real DownloadGameTask, WebClientConfigurer and TaskService, so the archive is actually fetched
 * over HTTP and unpacked. The task comes from a mocked ObjectProvider, and success shows as the
 * preferences' installation path becoming the target folder, which is polled with
 * StandInClients.await rather than read once.
 */
package com.alnofen.client.game;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.StandInClients;
import com.alnofen.client.api.JsonApiReader;
import com.alnofen.client.api.JsonApiWriter;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.config.WebClientConfigurer;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.TaskService;
import com.alnofen.stub.GameServerStandIn;
import com.google.common.eventbus.EventBus;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/** With no game path, the base game is downloaded from the stand-in into the chosen folder, which becomes the game path. */
class GamePathHandlerTest {

  @TempDir
  Path temp;

  @Test
  @SuppressWarnings("unchecked")
  void downloadedGameFolderBecomesTheGamePath() throws Exception {
    // Platform.startup throws IllegalStateException when another test already started the toolkit,
    // and that case is ignored.
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    // try-with-resources closes the server when the test ends, whether it passes or fails.
    try (GameServerStandIn.Handle standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0)) {
      ClientProperties properties = StandInClients.properties(standIn);
      // The download URL points at the archive the server itself serves, so the whole download
      // stays on the local server.
      properties.getForgedAlliance().setGameDownloadUrl(standIn.baseUrl() + "/files/game/game.zip");
      Preferences preferences = new Preferences();
      PreferencesService preferencesService = mock(PreferencesService.class);
      when(preferencesService.getPreferences()).thenReturn(preferences);
      I18n i18n = mock(I18n.class);
      var objectMapper = Jackson2ObjectMapperBuilder.json().build();
      ObjectProvider<DownloadGameTask> tasks = mock(ObjectProvider.class);
      // The ObjectProvider mock hands the handler this single configured task on every getObject
      // call.
      when(tasks.getObject()).thenReturn(new DownloadGameTask(i18n, preferencesService, properties,
          new WebClientConfigurer(new JsonApiWriter(objectMapper), new JsonApiReader(objectMapper), properties)));
      GamePathHandler handler = new GamePathHandler(new EventBus(), i18n, mock(NotificationService.class), preferencesService,
          new TaskService(), tasks);
      Path target = temp.resolve("game");

      handler.downloadGame(target);

      // The installation path is set only when the download has finished, so waiting on it also
      // waits for the files.
      assertThat(StandInClients.await(() -> target.equals(preferences.getForgedAlliance().getInstallationPath()))).isTrue();
      // The executable is 512 bytes and the folder holds only bin and gamedata, so the archive is
      // unpacked straight into the target with no wrapping folder and nothing else left behind.
      assertThat(Files.size(target.resolve("bin/ForgedAlliance.exe"))).isEqualTo(512);
      try (var left = Files.list(target)) {
        assertThat(left.map(path -> path.getFileName().toString())).containsExactlyInAnyOrder("bin", "gamedata");
      }
    }
  }
}
