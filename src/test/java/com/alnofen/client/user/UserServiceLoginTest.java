/*
 * Starts one LobbyServer for the whole class and signs in through UserService and
 * GapServerAccessor with tokens from TokenRegistry, mocking only the token service and the REST
 * accessor. Each test issues a token for a different player id, from 2 to 5, so sessions that one
 * test leaves on the shared lobby cannot disturb another test's checks. The cases are a normal
 * login, an automatic re-login after the server drops the session, no re-login after being
 * replaced by a second login, no login when a disconnect comes during a reconnect, and refusal of
 * a token the registry never issued.
 */
package com.alnofen.client.user;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.api.TokenService;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.io.UidService;
import com.alnofen.client.net.ConnectionState;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.os.OperatingSystem;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.user.event.LoginSuccessEvent;
import com.alnofen.commons.api.dto.MeResult;
import com.alnofen.commons.lobby.LoginException;
import com.alnofen.stub.TokenRegistry;
import com.alnofen.stub.lobby.LobbyServer;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;

/** Signs in through the real UserService and GapServerAccessor against the stand-in lobby server. */
class UserServiceLoginTest {

  /**
   * Shared by all tests, started once in startLobby and closed once in stopLobby.
   */
  private static LobbyServer lobby;

  private final TokenService tokenService = mock(TokenService.class);
  private final GapApiAccessor gapApiAccessor = mock(GapApiAccessor.class);
  /**
   * Filled by the subscriber registered in setUp. Guava's EventBus delivers on the posting thread,
   * so the list is written by the login code's thread.
   */
  private final List<Object> events = new ArrayList<>();
  private GapServerAccessor gapServerAccessor;
  private UserService userService;

  @BeforeAll
  static void startLobby() throws Exception {
    lobby = LobbyServer.start(0, Set.of(), List.of());
    // nativeDir points at the absolute stubs/natives path before setUp creates any UidService.
    System.setProperty("nativeDir", Path.of("stubs/natives").toAbsolutePath().toString());
  }

  @AfterAll
  static void stopLobby() throws Exception {
    lobby.close();
  }

  @BeforeEach
  void setUp() {
    ClientProperties clientProperties = new ClientProperties();
    clientProperties.getServer().setHost("127.0.0.1");
    clientProperties.getServer().setPort(lobby.getPort());
    // A new accessor for every test, pointed at the shared lobby's port.
    gapServerAccessor = new GapServerAccessor(clientProperties, tokenService, new UidService(OperatingSystem.current()),
        mock(NotificationService.class), mock(I18n.class));
    EventBus eventBus = new EventBus();
    eventBus.register(new Object() {
      @Subscribe
      public void on(LoginSuccessEvent event) {
        events.add(event);
      }
    });
    userService = new UserService(tokenService, gapServerAccessor, gapApiAccessor, eventBus);
    // The code exchange completes empty and getMe returns a mock, so login goes on with whatever
    // token each test stubs on getRefreshedTokenValue.
    when(tokenService.loginWithAuthorizationCode("code", "verifier")).thenReturn(Mono.empty());
    when(gapApiAccessor.getMe()).thenReturn(Mono.just(mock(MeResult.class)));
  }

  @AfterEach
  void tearDown() {
    // Disconnects after every test so that the accessor's connection does not outlive the test.
    gapServerAccessor.disconnect();
  }

  @Test
  void theCodeOfTheSignInPageLogsIntoTheLobby() throws Exception {
    when(tokenService.getRefreshedTokenValue()).thenReturn(Mono.just(TokenRegistry.issue(2, "bob")));

    userService.login("code", "verifier").get(20, TimeUnit.SECONDS);

    assertThat(userService.getAuthenticatedSession().playerId()).isEqualTo(2);
    assertThat(userService.getUsername()).isEqualTo("bob");
    assertThat(gapServerAccessor.getConnectionState()).isEqualTo(ConnectionState.CONNECTED);
    assertThat(lobby.getSession(2)).isNotNull();
    // Exactly one LoginSuccessEvent for one login.
    assertThat(events).hasSize(1);
  }

  @Test
  void aLostLobbyConnectionIsSignedInAgain() throws Exception {
    when(tokenService.getRefreshedTokenValue()).thenReturn(Mono.just(TokenRegistry.issue(3, "carol")));
    userService.login("code", "verifier").get(20, TimeUnit.SECONDS);
    List<ConnectionState> states = new CopyOnWriteArrayList<>();
    // The listener is added only after login, so states records just the changes caused by closing
    // the session.
    gapServerAccessor.connectionStateProperty().addListener((observable, oldState, state) -> states.add(state));
    LobbyServer.Session lost = lobby.getSession(3);

    // Closing player 3's session on the server side stands for a lost connection.
    lost.close();

    // Polls for up to 20 seconds until a CONNECTED state has been recorded.
    long deadline = System.currentTimeMillis() + 20_000;
    while (!states.contains(ConnectionState.CONNECTED) && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    // The recorded states must go from DISCONNECTED to CONNECTED, and the lobby must hold a
    // different session object than the closed one, which proves a fresh login.
    assertThat(states).startsWith(ConnectionState.DISCONNECTED).endsWith(ConnectionState.CONNECTED);
    assertThat(lobby.getSession(3)).isNotNull().isNotSameAs(lost);
  }

  @Test
  void aSessionKickedByALoginFromAnotherPlaceStaysOff() throws Exception {
    when(tokenService.getRefreshedTokenValue()).thenReturn(Mono.just(TokenRegistry.issue(4, "dave")));
    userService.login("code", "verifier").get(20, TimeUnit.SECONDS);
    ClientProperties properties = new ClientProperties();
    properties.getServer().setHost("127.0.0.1");
    properties.getServer().setPort(lobby.getPort());
    GapServerAccessor other = new GapServerAccessor(properties, tokenService, new UidService(OperatingSystem.current()),
        mock(NotificationService.class), mock(I18n.class));
    try {
      // A second accessor logs in as the same player 4, and the lobby then holds its session as
      // second.
      other.connectAndLogIn().get(20, TimeUnit.SECONDS);
      LobbyServer.Session second = lobby.getSession(4);

      // Waits seven seconds, then checks that the first accessor is still DISCONNECTED and that
      // the lobby still holds the second accessor's session, so the kicked accessor never signed
      // in again.
      Thread.sleep(7_000);

      assertThat(gapServerAccessor.getConnectionState()).isEqualTo(ConnectionState.DISCONNECTED);
      assertThat(lobby.getSession(4)).isSameAs(second);
    } finally {
      other.disconnect();
    }
  }

  @Test
  void aDisconnectWhileAReconnectSignsInStaysOff() throws Exception {
    when(tokenService.getRefreshedTokenValue()).thenReturn(Mono.just(TokenRegistry.issue(5, "erin")));
    CountDownLatch signingIn = new CountDownLatch(1);
    UidService uidService = spy(new UidService(OperatingSystem.current()));
    // The spy counts down the latch when a login reaches uid generation and then stalls for one
    // second. This gives the test a window in which to disconnect while the reconnect is in the
    // middle of signing in.
    doAnswer(invocation -> {
      signingIn.countDown();
      Thread.sleep(1_000);
      return invocation.callRealMethod();
    }).when(uidService).generate(anyString());
    ClientProperties properties = new ClientProperties();
    properties.getServer().setHost("127.0.0.1");
    properties.getServer().setPort(lobby.getPort());
    GapServerAccessor accessor = new GapServerAccessor(properties, tokenService, uidService,
        mock(NotificationService.class), mock(I18n.class));
    try {
      // reconnect is not awaited; the latch reports when it has reached generate.
      accessor.reconnect();
      assertThat(signingIn.await(20, TimeUnit.SECONDS)).isTrue();

      accessor.disconnect();
      // Waits eight seconds, well past the one-second stall, so a login that finished after the
      // disconnect would show up as a session for player 5.
      Thread.sleep(8_000);

      assertThat(accessor.getConnectionState()).isEqualTo(ConnectionState.DISCONNECTED);
      assertThat(lobby.getSession(5)).isNull();
    } finally {
      // Disconnects again in finally so the accessor is stopped even when an assertion has failed.
      accessor.disconnect();
    }
  }

  @Test
  void aTokenTheSignInServerDidNotIssueIsRefused() {
    // "forged" was never issued by TokenRegistry, so the lobby refuses it.
    when(tokenService.getRefreshedTokenValue()).thenReturn(Mono.just("forged"));

    // The future fails with an ExecutionException whose root cause is the lobby's LoginException
    // with that exact message.
    assertThatThrownBy(() -> userService.login("code", "verifier").get(20, TimeUnit.SECONDS))
        .isInstanceOf(ExecutionException.class)
        .rootCause().isInstanceOf(LoginException.class).hasMessage("Invalid or expired token.");
    // After a refused login there is no session, the accessor is disconnected and no event has
    // been posted.
    assertThat(userService.getAuthenticatedSession()).isNull();
    assertThat(gapServerAccessor.getConnectionState()).isEqualTo(ConnectionState.DISCONNECTED);
    assertThat(events).isEmpty();
  }
}
