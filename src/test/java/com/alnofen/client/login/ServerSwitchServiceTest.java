/*
 * Starts two GameServerStandIn instances from the same seed data and signs bob (id 2) in at the
 * first with a real GapServerAccessor and UserService. It then calls ServerSwitchService.switchTo
 * with index 1 and endpoints naming the second server's lobby port. After waiting up to 20
 * seconds, it checks the sessions at both servers, the stored last-server index and the
 * authenticated player id. Both servers close when the try-with-resources block ends.
 */
package com.alnofen.client.login;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.StandInClients;
import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.api.JsonApiReader;
import com.alnofen.client.api.JsonApiWriter;
import com.alnofen.client.api.TokenService;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.config.WebClientConfigurer;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.io.UidService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.os.OperatingSystem;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.replay.ReplayServerHostResolver;
import com.alnofen.client.update.ClientConfiguration.ServerEndpoints;
import com.alnofen.client.update.ClientConfiguration.SocketEndpoint;
import com.alnofen.client.user.UserService;
import com.alnofen.commons.api.dto.MeResult;
import com.alnofen.stub.GameServerStandIn;
import com.google.common.eventbus.EventBus;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

import reactor.core.publisher.Mono;

/** A signed-in player switches to another server: the client leaves the first lobby and signs in at the second. */
class ServerSwitchServiceTest {

  @Test
  void switchSignsInAtTheOtherServersLobbyAndKeepsItsIndex() throws Exception {
    try (GameServerStandIn.Handle first = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
         GameServerStandIn.Handle second = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0)) {
      System.setProperty("nativeDir", Path.of("stubs/natives").toAbsolutePath().toString());
      ClientProperties properties = StandInClients.properties(first);
      TokenService tokenService = StandInClients.token(2, "bob");
      // Refresh-token login completes empty here, so it yields no new token during the switch.
      when(tokenService.loginWithRefreshToken()).thenReturn(Mono.empty());
      GapServerAccessor lobby = new GapServerAccessor(properties, tokenService, new UidService(OperatingSystem.current()),
          mock(NotificationService.class), mock(I18n.class));
      GapApiAccessor api = mock(GapApiAccessor.class);
      // getMe answers with an empty MeResult, so UserService gets a reply without any web API.
      when(api.getMe()).thenReturn(Mono.just(new MeResult()));
      UserService userService = new UserService(tokenService, lobby, api, new EventBus());
      Preferences preferences = new Preferences();
      PreferencesService preferencesService = mock(PreferencesService.class);
      when(preferencesService.getPreferences()).thenReturn(preferences);
      var objectMapper = Jackson2ObjectMapperBuilder.json().build();
      ServerSwitchService switchService = new ServerSwitchService(preferencesService, properties,
          new WebClientConfigurer(new JsonApiWriter(objectMapper), new JsonApiReader(objectMapper), properties),
          mock(ReplayServerHostResolver.class), userService, mock(NotificationService.class), new EventBus());
      // bob has to be logged in at the first server before the switch, so that leaving it can be
      // checked.
      lobby.connectAndLogIn().get(20, TimeUnit.SECONDS);

      switchService.switchTo(1, new ServerEndpoints().setName("Second")
          .setLobby(new SocketEndpoint().setHost("127.0.0.1").setPort(second.lobbyPort()))).get(20, TimeUnit.SECONDS);

      // bob's session at the second server exists once switchTo completes, but the first server
      // drops his session later, so that check polls with StandInClients.await.
      assertThat(second.lobby().getSession(2)).isNotNull();
      assertThat(StandInClients.await(() -> first.lobby().getSession(2) == null)).isTrue();
      // The preferences keep the index passed to switchTo, here 1, as the last server.
      assertThat(preferences.getLogin().getLastServer()).isEqualTo(1);
      assertThat(userService.getAuthenticatedSession().playerId()).isEqualTo(2);
      // Disconnects before the try block closes both servers.
      lobby.disconnect();
    }
  }
}
