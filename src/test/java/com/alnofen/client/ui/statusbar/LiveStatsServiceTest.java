package com.alnofen.client.ui.statusbar;

import static com.alnofen.client.StandInClients.await;
import static org.assertj.core.api.Assertions.assertThat;

import com.alnofen.client.StandInClients;
import com.alnofen.client.api.JsonApiReader;
import com.alnofen.client.api.JsonApiWriter;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.config.WebClientConfigurer;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.stub.GameServerStandIn;

import java.nio.file.Path;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.web.reactive.function.client.WebClient;

/** The status bar's counts come from the stand-in's /stats: players online in the lobby, open games. */
class LiveStatsServiceTest {

  @Test
  void pollSetsTheOnlinePlayersAndOpenGames() throws Exception {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    try (GameServerStandIn.Handle standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0)) {
      GapServerAccessor alice = StandInClients.lobby(standIn, 1, "alice");
      GapServerAccessor bob = StandInClients.lobby(standIn, 2, "bob");
      // The open game count comes from this supplier, so 3 is the expected value.
      standIn.setOpenGamesCounter(() -> 3);
      ClientProperties properties = StandInClients.properties(standIn);
      properties.getStats().setBaseUrl(standIn.baseUrl() + "/stats");
      var objectMapper = Jackson2ObjectMapperBuilder.json().build();
      LiveStatsService service = new LiveStatsService(properties, WebClient.builder(),
          new WebClientConfigurer(new JsonApiWriter(objectMapper), new JsonApiReader(objectMapper), properties));
      service.init();

      // poll is called once by hand; StandInClients.await waits for the properties to change and
      // returns whether the condition came true.
      service.poll();

      assertThat(await(() -> service.playerCountProperty().get() == 2 && service.gameCountProperty().get() == 3)).isTrue();
      alice.disconnect();
      bob.disconnect();
    }
  }
}
