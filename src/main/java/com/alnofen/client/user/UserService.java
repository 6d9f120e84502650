/*
 * Holds the signed-in state and changes it only on the JavaFX thread where one is running. Log-in
 * chains the OAuth token, the lobby connection and the API's own user, then sets the session,
 * player and user before posting LoginSuccessEvent. Log-out, whether called directly or through
 * the log-out request or session-expiry events, drops the connection and token at once and then
 * clears the state before posting LoggedOutEvent.
 */
package com.alnofen.client.user;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.api.SessionExpiredEvent;
import com.alnofen.client.api.TokenService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.user.event.LogOutRequestEvent;
import com.alnofen.client.user.event.LoggedOutEvent;
import com.alnofen.client.user.event.LoginSuccessEvent;
import com.alnofen.commons.api.dto.MeResult;
import com.alnofen.commons.lobby.Player;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * The signed-in session: the OAuth token, the lobby login and the own user of the API. A login
 * posts {@link LoginSuccessEvent}, a log out {@link LoggedOutEvent}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class UserService implements InitializingBean {

  /**
   * A counter shared by all logins in the process: the first session gets 1 and each later login
   * gets the next value.
   */
  private static final AtomicLong SESSION_COUNTER = new AtomicLong();

  private final TokenService tokenService;
  private final GapServerAccessor gapServerAccessor;
  private final GapApiAccessor gapApiAccessor;
  private final EventBus eventBus;

  private final ReadOnlyObjectWrapper<MeResult> ownUser = new ReadOnlyObjectWrapper<>();
  private final ReadOnlyObjectWrapper<Player> ownPlayer = new ReadOnlyObjectWrapper<>();
  /**
   * Volatile so that any thread reads the latest session; it is written only inside onFxThread
   * steps.
   */
  private volatile AuthenticatedSession authenticatedSession;

  /**
   * One login of one player; a new login gives a session that is not equal to the previous one.
   */
  public record AuthenticatedSession(int playerId, String username, long sequence) {}

  @Override
  public void afterPropertiesSet() {
    // Registering with the event bus activates the @Subscribe methods below.
    eventBus.register(this);
  }

  /** Signs in with the code that the sign-in page redirected with. */
  public CompletableFuture<Void> login(String code, String codeVerifier) {
    return logIn(tokenService.loginWithAuthorizationCode(code, codeVerifier));
  }

  /** Signs in with the refresh token kept by remember-me. */
  public CompletableFuture<Void> loginWithRefreshToken() {
    return logIn(tokenService.loginWithRefreshToken());
  }

  private CompletableFuture<Void> logIn(Mono<Void> token) {
    // Each step starts only after the previous one has succeeded: the token, then the lobby
    // connection and login, then the API's own user.
    return token.toFuture()
        .thenCompose(ignored -> gapServerAccessor.connectAndLogIn())
        .thenCompose(player -> gapApiAccessor.getMe().toFuture()
            .thenCompose(me -> onFxThread(() -> {
              // Example: logging in twice as player 7 gives sequences 1 and 2, so the two sessions
              // are not equal even though the id and name match. The session is set before the
              // properties, so their listeners already see the new session.
              authenticatedSession = new AuthenticatedSession(player.getId(), player.getLogin(), SESSION_COUNTER.incrementAndGet());
              ownPlayer.set(player);
              ownUser.set(me);
              log.info("Logged in as {} ({})", player.getLogin(), player.getId());
              // Posted only after all three values are set, so subscribers can read the complete
              // state.
              eventBus.post(new LoginSuccessEvent());
            })))
        .whenComplete((ignored, failure) -> {
          if (failure != null) {
            // A failure at any step, including the token step, drops the lobby connection, so a
            // half-finished login does not stay connected.
            gapServerAccessor.disconnect();
          }
        });
  }

  /** Applies another server (inside the given step) and signs in there again with the current refresh token. */
  public CompletableFuture<Void> switchServer(Runnable applyEndpoint) {
    // The old connection is dropped before the new endpoint is applied. applyEndpoint then runs on
    // the common pool; if it throws, no login is attempted and the returned future fails.
    gapServerAccessor.disconnect();
    return CompletableFuture.runAsync(applyEndpoint)
        .thenCompose(ignored -> logIn(tokenService.loginWithRefreshToken()));
  }

  @Subscribe
  public void onLogOutRequest(LogOutRequestEvent event) {
    logOut();
  }

  @Subscribe
  public void onSessionExpired(SessionExpiredEvent event) {
    logOut();
  }

  public void logOut() {
    log.info("Logging out");
    // The connection and token are dropped on the calling thread at once, while the state is
    // cleared later on the JavaFX thread; the returned future is not awaited.
    gapServerAccessor.disconnect();
    tokenService.invalidateToken();
    onFxThread(() -> {
      // The state is cleared before LoggedOutEvent is posted, so subscribers already see no user
      // or player.
      authenticatedSession = null;
      ownUser.set(null);
      ownPlayer.set(null);
      eventBus.post(new LoggedOutEvent());
    });
  }

  /** Runs the step on the JavaFX thread while the toolkit runs, else at once. */
  private static CompletableFuture<Void> onFxThread(Runnable step) {
    CompletableFuture<Void> done = new CompletableFuture<>();
    // Exceptions from the step fail the returned future instead of propagating, which lets the
    // login chain report them.
    Runnable task = () -> {
      try {
        step.run();
        done.complete(null);
      } catch (RuntimeException e) {
        done.completeExceptionally(e);
      }
    };
    // On the JavaFX thread the step runs at once, so the future is already complete when it is
    // returned.
    if (Platform.isFxApplicationThread()) {
      task.run();
    } else {
      try {
        Platform.runLater(task);
      } catch (IllegalStateException toolkitNotRunning) {
        // Platform.runLater throws IllegalStateException when the toolkit is not running; the step
        // then runs on the calling thread.
        task.run();
      }
    }
    return done;
  }

  /** Keeps the user that a later call of the API returned (the moderator groups' refresh). */
  public void updateCachedMeFromRefresh(MeResult me) {
    // Only the user property is replaced; the session and player stay as they are.
    Platform.runLater(() -> ownUser.set(me));
  }

  public AuthenticatedSession getAuthenticatedSession() {
    return authenticatedSession;
  }

  public MeResult getOwnUser() {
    return ownUser.get();
  }

  public ReadOnlyObjectProperty<MeResult> ownUserProperty() {
    return ownUser.getReadOnlyProperty();
  }

  public Player getOwnPlayer() {
    return ownPlayer.get();
  }

  public ReadOnlyObjectProperty<Player> ownPlayerProperty() {
    return ownPlayer.getReadOnlyProperty();
  }

  public String getUsername() {
    Player player = ownPlayer.get();
    return player == null ? null : player.getLogin();
  }

  public int getUserId() {
    Player player = ownPlayer.get();
    // Returns 0 and null, in the method above, while no player is logged in.
    return player == null ? 0 : player.getId();
  }
}
