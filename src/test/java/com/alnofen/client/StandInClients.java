package com.alnofen.client;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.api.JsonApiReader;
import com.alnofen.client.api.JsonApiWriter;
import com.alnofen.client.api.TokenService;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.io.UidService;
import com.alnofen.client.mapstruct.MapMapperImpl;
import com.alnofen.client.mapstruct.PlayerMapperImpl;
import com.alnofen.client.mapstruct.ReviewMapperImpl;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.os.OperatingSystem;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.stub.GameServerStandIn;
import com.alnofen.stub.TokenRegistry;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/** Clients of the in-process game-server stand-in, signed in as one of its seeded users. */
public final class StandInClients {

  private StandInClients() {
  }

  public static ClientProperties properties(GameServerStandIn.Handle standIn) {
    // Each call builds new properties, so nothing is shared between clients.
    ClientProperties properties = new ClientProperties();
    properties.getApi().setBaseUrl(standIn.baseUrl());
    properties.getServer().setHost("127.0.0.1");
    properties.getServer().setPort(standIn.lobbyPort());
    return properties;
  }

  public static TokenService token(int playerId, String login) {
    // Only getRefreshedTokenValue is stubbed; other calls on the mock return Mockito defaults.
    TokenService tokenService = mock(TokenService.class);
    // The token is issued once, at stubbing time, and the same value comes back on every refresh.
    when(tokenService.getRefreshedTokenValue()).thenReturn(Mono.just(TokenRegistry.issue(playerId, login)));
    return tokenService;
  }

  public static GapApiAccessor api(GameServerStandIn.Handle standIn, int playerId, String login) {
    // One new mapper is shared by this accessor's reader and writer.
    var objectMapper = Jackson2ObjectMapperBuilder.json().build();
    // Each accessor gets its own new EventBus, not shared with other accessors.
    return new GapApiAccessor(properties(standIn), token(playerId, login), new JsonApiReader(objectMapper),
        new JsonApiWriter(objectMapper), new EventBus(), WebClient.builder());
  }

  /** The map mapper with the player and review mappers it uses, as the context wires them. */
  public static MapMapperImpl mapMapper() {
    PlayerMapperImpl playerMapper = new PlayerMapperImpl();
    ReviewMapperImpl reviewMapper = new ReviewMapperImpl();
    // Fields are set by name through reflection, so renaming a field in a generated mapper fails
    // only at run time.
    ReflectionTestUtils.setField(reviewMapper, "playerMapper", playerMapper);
    MapMapperImpl mapMapper = new MapMapperImpl();
    ReflectionTestUtils.setField(mapMapper, "playerMapper", playerMapper);
    ReflectionTestUtils.setField(mapMapper, "reviewMapper", reviewMapper);
    return mapMapper;
  }

  /** A lobby connection, logged in; the caller disconnects it. */
  public static GapServerAccessor lobby(GameServerStandIn.Handle standIn, int playerId, String login) throws Exception {
    // Notices go to a mock, which does nothing with them.
    return lobby(standIn, playerId, login, mock(NotificationService.class));
  }

  /** A lobby connection, logged in, that shows server notices through the given service. */
  public static GapServerAccessor lobby(GameServerStandIn.Handle standIn, int playerId, String login,
      NotificationService notificationService) throws Exception {
    // The device id comes from the native uid program (its stand-in).
    System.setProperty("nativeDir", java.nio.file.Path.of("stubs/natives").toAbsolutePath().toString());
    // The accessor uses the current OS's UidService and a mocked I18n. The nativeDir property set
    // just above is JVM-wide and stays set afterwards.
    GapServerAccessor accessor = new GapServerAccessor(properties(standIn), token(playerId, login),
        new UidService(OperatingSystem.current()), notificationService, mock(I18n.class));
    // Blocks up to 20 seconds for connect and login. A timeout throws TimeoutException and a
    // failed future throws ExecutionException.
    accessor.connectAndLogIn().get(20, TimeUnit.SECONDS);
    return accessor;
  }

  /** Waits up to ten seconds for the condition. */
  public static boolean await(BooleanSupplier condition) throws InterruptedException {
    // Checks up to 200 times with 50 ms sleeps, ten seconds plus check time, and stops as soon as
    // the condition holds.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    // Checks once more, so a condition that became true during the last sleep still counts.
    return condition.getAsBoolean();
  }
}
