/*
 * Runs ReplayDownloadTask against a local JDK HttpServer. The server answers the replay URL with a
 * 302 to a relative path on the same host, then serves the bytes at that path. The task gets a
 * fresh WebClient builder, a mocked PreferencesService whose data directory is the temp folder,
 * and properties whose download URL format points at the server. The test waits on the TaskService
 * future for the downloaded file and compares its bytes.
 */
package com.alnofen.client.replay;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.TaskService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.reactive.function.client.WebClient;

/** Downloads an online replay into the cache, following the vault's redirects. */
class ReplayDownloadTaskTest {

  @TempDir
  Path dataDirectory;

  @Test
  void aRedirectToAPathOfTheSameHostIsFollowed() throws Exception {
    try {
      // Startup may run only once per JVM; a repeat throws IllegalStateException.
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // another test started the toolkit
    }
    byte[] replay = "replay 7".getBytes(StandardCharsets.US_ASCII);
    // Port 0 lets the system pick a free port, which is read back with getAddress().getPort().
    HttpServer vault = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    vault.createContext("/replays/7", exchange -> {
      // The Location is relative, so the client must resolve it against the first request's host.
      exchange.getResponseHeaders().add("Location", "/files/7.gapreplay");
      // A length of -1 tells HttpServer that there is no response body.
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    vault.createContext("/files/7.gapreplay", exchange -> {
      exchange.sendResponseHeaders(200, replay.length);
      exchange.getResponseBody().write(replay);
      exchange.close();
    });
    vault.start();
    try {
      ClientProperties properties = new ClientProperties();
      // The %s becomes the replay id, so id 7 requests /replays/7.
      properties.getVault().setReplayDownloadUrlFormat("http://127.0.0.1:" + vault.getAddress().getPort() + "/replays/%s");
      Preferences preferences = new Preferences();
      preferences.getData().setBaseDataDirectory(dataDirectory);
      PreferencesService preferencesService = mock(PreferencesService.class);
      when(preferencesService.getPreferences()).thenReturn(preferences);
      ReplayDownloadTask task = new ReplayDownloadTask(WebClient.builder(), preferencesService, properties, mock(I18n.class));
      task.setReplayId(7);

      Path file = new TaskService().submitTask(task).getFuture().get(20, TimeUnit.SECONDS);

      assertThat(file).hasBinaryContent(replay);
    } finally {
      // Stops at once, with no delay for open exchanges, even when the test failed.
      vault.stop(0);
    }
  }
}
