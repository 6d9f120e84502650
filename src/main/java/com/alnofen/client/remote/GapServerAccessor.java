/*
 * Keeps the lobby server connection, turning client calls into protocol lines and incoming lines
 * into events. connectAndLogIn opens a Connection whose own reader thread parses each line,
 * completes the session and login futures that logIn waits on, and handles notices and device
 * challenges. It then hands every message to the listeners registered for its exact class. Sending
 * always goes through the current connection field and is dropped while there is none. The fields
 * connection, stayConnected and disconnects are shared by the caller, the reader thread and the
 * reconnect timer, and the order in which they are set and cleared decides whether a closed socket
 * triggers a reconnect.
 */
package com.alnofen.client.remote;

import com.alnofen.client.api.TokenService;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.io.UidService;
import com.alnofen.client.io.UidVerificationException;
import com.alnofen.client.net.ConnectionState;
import com.alnofen.client.notification.DismissAction;
import com.alnofen.client.notification.ImmediateNotification;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.Severity;
import com.alnofen.client.notification.TransientNotification;
import com.alnofen.commons.lobby.AcceptInviteToPartyRequest;
import com.alnofen.commons.lobby.AddFoeRequest;
import com.alnofen.commons.lobby.AddFriendRequest;
import com.alnofen.commons.lobby.AdminApi;
import com.alnofen.commons.lobby.AskSessionRequest;
import com.alnofen.commons.lobby.AuthenticateRequest;
import com.alnofen.commons.lobby.AuthenticationFailedResponse;
import com.alnofen.commons.lobby.AvatarListInfo;
import com.alnofen.commons.lobby.AvatarListRequest;
import com.alnofen.commons.lobby.BanClientLobbyRequest;
import com.alnofen.commons.lobby.BroadcastRequest;
import com.alnofen.commons.lobby.ChangeGameTitleRequest;
import com.alnofen.commons.lobby.ClientLobbyApi;
import com.alnofen.commons.lobby.ClientLobbyChatRequest;
import com.alnofen.commons.lobby.ClientMessage;
import com.alnofen.commons.lobby.ClosePlayerGameRequest;
import com.alnofen.commons.lobby.ClosePlayerLobbyRequest;
import com.alnofen.commons.lobby.DeviceVerificationError;
import com.alnofen.commons.lobby.DeviceVerificationException;
import com.alnofen.commons.lobby.Faction;
import com.alnofen.commons.lobby.GpgGameOutboundMessage;
import com.alnofen.commons.lobby.GrantSubscriptionRequest;
import com.alnofen.commons.lobby.HostGameRequest;
import com.alnofen.commons.lobby.InviteToPartyRequest;
import com.alnofen.commons.lobby.JoinClientLobbyRequest;
import com.alnofen.commons.lobby.JoinGameRequest;
import com.alnofen.commons.lobby.KickClientLobbyRequest;
import com.alnofen.commons.lobby.KickPlayerFromPartyRequest;
import com.alnofen.commons.lobby.LobbyProtocol;
import com.alnofen.commons.lobby.LoginException;
import com.alnofen.commons.lobby.LoginSuccessResponse;
import com.alnofen.commons.lobby.MatchmakerSearchRequest;
import com.alnofen.commons.lobby.MoveClientLobbyRequest;
import com.alnofen.commons.lobby.NoticeInfo;
import com.alnofen.commons.lobby.OpenLobbyRecoveryRequest;
import com.alnofen.commons.lobby.PartyChatRequest;
import com.alnofen.commons.lobby.Player;
import com.alnofen.commons.lobby.RemoveFoeRequest;
import com.alnofen.commons.lobby.RemoveFriendRequest;
import com.alnofen.commons.lobby.RetryClientLobbyGameRequest;
import com.alnofen.commons.lobby.SelectAvatarRequest;
import com.alnofen.commons.lobby.ServerMessage;
import com.alnofen.commons.lobby.SessionResponse;
import com.alnofen.commons.lobby.SetClientLobbyOptionRequest;
import com.alnofen.commons.lobby.UidV2Challenge;
import com.alnofen.commons.lobby.SupportDiagnosticRequest;
import com.alnofen.commons.lobby.SupportDiagnosticResult;
import com.alnofen.commons.lobby.UidV2ProofRequest;
import com.alnofen.commons.lobby.UnbanClientLobbyRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Service;

/**
 * The client of the lobby server: one TCP connection speaking {@link LobbyProtocol}, signed in with
 * the OAuth access token, the session id and the device id. Listeners are called on the reading
 * thread. A lost connection is reconnected every few seconds until {@link #disconnect()}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GapServerAccessor implements ClientLobbyApi, AdminApi, DisposableBean {

  /**
   * The wait between a failed or lost connection and the next attempt.
   */
  private static final long RECONNECT_DELAY_SECONDS = 5;
  /**
   * Each handshake answer, session and login, is awaited at most this long.
   */
  private static final long LOGIN_TIMEOUT_SECONDS = 30;

  private final ClientProperties clientProperties;
  private final TokenService tokenService;
  private final UidService uidService;
  private final NotificationService notificationService;
  private final I18n i18n;

  private final ReadOnlyObjectWrapper<ConnectionState> connectionState =
      new ReadOnlyObjectWrapper<>(ConnectionState.DISCONNECTED);
  /**
   * Keyed by the exact message class. The lists are copy-on-write, so listeners can be added or
   * removed while dispatch iterates.
   */
  private final Map<Class<?>, List<Consumer<?>>> listeners = new ConcurrentHashMap<>();

  private volatile Connection connection;
  /** Set by a successful login and cleared by {@link #disconnect()}: a lost connection is then reconnected. */
  private volatile boolean stayConnected;
  /** Counts {@link #disconnect()} calls, so a login that ends after one does not stay connected. */
  private final AtomicInteger disconnects = new AtomicInteger();

  public <T extends ServerMessage> void addEventListener(Class<T> type, Consumer<T> listener) {
    // Listeners for one type are called in the order they were added.
    listeners.computeIfAbsent(type, ignored -> new CopyOnWriteArrayList<>()).add(listener);
  }

  public <T extends ServerMessage> void removeEventListener(Class<T> type, Consumer<T> listener) {
    // Removing from a type that never had listeners does nothing.
    listeners.getOrDefault(type, List.of()).remove(listener);
  }

  public ReadOnlyObjectProperty<ConnectionState> connectionStateProperty() {
    return connectionState.getReadOnlyProperty();
  }

  public ConnectionState getConnectionState() {
    return connectionState.get();
  }

  /**
   * Connects with a fresh access token and signs in; the future gives the own player. A refused
   * login fails with {@link LoginException}, a device id failure with
   * {@link DeviceVerificationException}.
   */
  public CompletableFuture<Player> connectAndLogIn() {
    // Clearing stayConnected first means closing the old connection here does not start a
    // reconnect.
    stayConnected = false;
    closeConnection();
    // The counter read here is compared again when the login ends.
    int generation = disconnects.get();
    // logIn blocks on the handshake, so it runs on the common pool rather than on the caller's
    // thread.
    return tokenService.getRefreshedTokenValue().toFuture()
        .thenApplyAsync(this::logIn)
        .handle((player, failure) -> {
          // A disconnect() during the login turns even a success into a CancellationException.
          if (generation != disconnects.get()) {
            throw new CancellationException("Disconnected while logging in");
          }
          if (failure != null) {
            // Failures stay wrapped in CompletionException, so callers find the real error, such
            // as LoginException, as the cause.
            throw failure instanceof CompletionException wrapped ? wrapped : new CompletionException(failure);
          }
          return player;
        })
        .whenComplete((player, failure) -> {
          if (failure == null) {
            // Only a completed login arms the automatic reconnect.
            stayConnected = true;
          } else {
            // A failed or cancelled login leaves no half-open socket behind.
            closeConnection();
          }
        });
  }

  private Player logIn(String token) {
    connectionState.set(ConnectionState.CONNECTING);
    Connection current;
    try {
      current = new Connection(clientProperties.getServer().getHost(), clientProperties.getServer().getPort());
    } catch (IOException e) {
      connectionState.set(ConnectionState.DISCONNECTED);
      throw new CompletionException(e);
    }
    // The field is set before the reader starts, so a connection that drops at once is still
    // recognised as current by onConnectionLost.
    connection = current;
    current.start();
    current.send(new AskSessionRequest(null, clientProperties.getUserAgent()));
    // The session number from the server is needed to build the device id. join throws if the
    // reader fails this future or the timeout passes.
    long session = current.session.orTimeout(LOGIN_TIMEOUT_SECONDS, TimeUnit.SECONDS).join();
    String uniqueId;
    try {
      // Device id failures become DeviceVerificationException, keeping the code from
      // UidVerificationException, or using FAILED for plain I/O errors.
      uniqueId = uidService.generate(String.valueOf(session));
    } catch (UidVerificationException e) {
      throw new DeviceVerificationException(e.getCode(), e);
    } catch (IOException e) {
      throw new DeviceVerificationException(DeviceVerificationError.FAILED, e);
    }
    current.send(new AuthenticateRequest(token, session, uniqueId));
    // An AuthenticationFailedResponse fails this future with LoginException, which join rethrows
    // wrapped.
    Player me = current.login.orTimeout(LOGIN_TIMEOUT_SECONDS, TimeUnit.SECONDS).join();
    // CONNECTED is set only once the server has accepted the login.
    connectionState.set(ConnectionState.CONNECTED);
    return me;
  }

  /** Closes the connection for good (log out, shutdown). */
  public void disconnect() {
    // Incrementing before closing ensures that a login still running sees the change and ends
    // cancelled.
    disconnects.incrementAndGet();
    stayConnected = false;
    closeConnection();
  }

  /** Drops the connection and signs in again. */
  public void reconnect() {
    closeConnection();
    // Unlike a bare connectAndLogIn, a failure here keeps retrying through scheduleReconnect.
    connectAndLogIn().exceptionally(this::scheduleReconnect);
  }

  private void closeConnection() {
    Connection current = connection;
    // Cleared before closing, so the reader thread of the closed socket finds it is no longer
    // current and does not reconnect.
    connection = null;
    if (current != null) {
      current.close();
    }
    connectionState.set(ConnectionState.DISCONNECTED);
  }

  private Player scheduleReconnect(Throwable failure) {
    log.warn("Could not reconnect to the lobby server: {}", failure.toString());
    // A refused login, or one cut short by disconnect(), is not retried. Every other failure, such
    // as a timeout or an unreachable host, tries again after RECONNECT_DELAY_SECONDS.
    if (failure.getCause() instanceof LoginException || failure.getCause() instanceof CancellationException) {
      return null;
    }
    // Set again because connectAndLogIn cleared it, so a lost connection or a later failure keeps
    // the retry loop going.
    stayConnected = true;
    CompletableFuture.delayedExecutor(RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS).execute(() -> {
      // This check lets a disconnect() or a successful login during the wait cancel the attempt.
      if (stayConnected && connection == null) {
        connectAndLogIn().exceptionally(this::scheduleReconnect);
      }
    });
    return null;
  }

  private void onConnectionLost(Connection lost) {
    // Ignores the end of a connection that was already replaced or closed on purpose.
    if (connection != lost) {
      return;
    }
    connection = null;
    connectionState.set(ConnectionState.DISCONNECTED);
    if (stayConnected) {
      log.info("Lost the lobby connection, reconnecting");
      scheduleReconnect(new IOException("connection lost"));
    }
  }

  @SuppressWarnings("unchecked")
  private void dispatch(ServerMessage message) {
    // Only listeners for the message's exact class are called. A failing listener is logged and
    // the rest still run.
    for (Consumer<?> listener : listeners.getOrDefault(message.getClass(), List.of())) {
      try {
        ((Consumer<ServerMessage>) listener).accept(message);
      } catch (RuntimeException e) {
        log.error("Listener failed on {}", message.getClass().getSimpleName(), e);
      }
    }
  }

  private void onNotice(NoticeInfo notice) {
    // Notices without text are ignored entirely, so a kick notice with no text does not stop
    // reconnecting.
    if (notice.getText() == null) {
      return;
    }
    String text = ServerNoticeLocalizer.localize(notice.getText(), i18n);
    if ("kick".equals(notice.getStyle())) {
      // A kicked session (a moderator, or a login from another place) is not signed in again.
      stayConnected = false;
    }
    // String.valueOf turns a missing style into "null", which falls to the default. Error and kick
    // styles give an immediate error notification with a dismiss action, warning gives a warning
    // one, and anything else a transient one.
    Severity severity = switch (String.valueOf(notice.getStyle())) {
      case "error", "kick" -> Severity.ERROR;
      case "warning" -> Severity.WARN;
      default -> null;
    };
    if (severity == null) {
      notificationService.addNotification(new TransientNotification(i18n.get("messageFromServer"), text));
      return;
    }
    notificationService.addNotification(new ImmediateNotification(i18n.get("messageFromServer"),
        text, severity, List.of(new DismissAction(i18n))));
  }

  private void onUidV2Challenge(UidV2Challenge challenge) {
    // Answered off the reader thread, so reading goes on while the proof is computed. The answer
    // goes through whichever connection is current when it is ready.
    CompletableFuture.runAsync(() -> {
      try {
        send(new UidV2ProofRequest(uidService.generateV2(challenge)));
      } catch (IOException e) {
        log.warn("Could not answer the device challenge", e);
      }
    });
  }

  private void send(ClientMessage message) {
    sendLine(LobbyProtocol.writeClient(message), message.stringsToMask());
  }

  private void sendLine(String line, List<String> secrets) {
    Connection current = connection;
    if (current == null) {
      // Dropped messages are logged with their secrets masked.
      log.warn("Not connected, dropping {}", mask(line, secrets));
      return;
    }
    current.sendLine(line, secrets);
  }

  private static String mask(String line, List<String> secrets) {
    // With secrets ["abc"], the line "x abc" is logged as "x *****". Null and empty secrets are
    // skipped.
    String masked = line;
    for (String secret : secrets) {
      if (secret != null && !secret.isEmpty()) {
        masked = masked.replace(secret, "*****");
      }
    }
    return masked;
  }

  public void sendGpgMessage(GpgGameOutboundMessage message) {
    send(message);
  }

  public void addFriend(int playerId) { send(new AddFriendRequest(playerId)); }

  public void addFoe(int playerId) { send(new AddFoeRequest(playerId)); }

  public void removeFriend(int playerId) { send(new RemoveFriendRequest(playerId)); }

  public void removeFoe(int playerId) { send(new RemoveFoeRequest(playerId)); }

  /** Asks for the own avatars; the answer is an {@link AvatarListInfo}. */
  public void requestAvatars() { send(new AvatarListRequest()); }

  public void selectAvatar(String avatarUrl) { send(new SelectAvatarRequest(avatarUrl)); }

  public void hostGame(HostGameRequest request) { send(request); }

  public void requestJoinGame(int gameId, String password) { send(new JoinGameRequest(gameId, password)); }

  public void changeGameTitle(int gameId, String title) { send(new ChangeGameTitleRequest(gameId, title)); }

  public void sendPartyChat(String partyId, String text) { send(new PartyChatRequest(partyId, text)); }

  public void inviteToParty(int playerId) { send(new InviteToPartyRequest(playerId)); }

  public void acceptPartyInvite(int playerId) { send(new AcceptInviteToPartyRequest(playerId)); }

  public void kickPlayerFromParty(int playerId) { send(new KickPlayerFromPartyRequest(playerId)); }

  /** Starts ("start") or stops ("stop") the own party's search in a matchmaker queue. */
  public void searchMatchmaker(String queueName, String state, List<Faction> factions) { send(new MatchmakerSearchRequest(queueName, state, factions)); }

  /**
   * Commands without a body carry no secrets to mask.
   */
  public void leaveParty() { sendLine(LobbyProtocol.writeCommand(LobbyProtocol.LEAVE_PARTY), List.of()); }

  @Override
  public void createClientLobby() {
    sendLine(LobbyProtocol.writeCommand(LobbyProtocol.CREATE_CLIENT_LOBBY), List.of());
  }

  @Override
  public void joinClientLobby(int lobbyId) { joinClientLobby(lobbyId, false); }

  @Override
  public void joinClientLobby(int lobbyId, boolean serverSimulation) {
    send(new JoinClientLobbyRequest(lobbyId, serverSimulation));
  }

  @Override
  public void leaveClientLobby() {
    sendLine(LobbyProtocol.writeCommand(LobbyProtocol.LEAVE_CLIENT_LOBBY), List.of());
  }

  @Override
  public void setClientLobbyOption(String key, Object value) { send(new SetClientLobbyOptionRequest(key, value)); }

  @Override
  public void sendClientLobbyChat(String text) { send(new ClientLobbyChatRequest(text)); }

  @Override
  public void kickClientLobby(int targetId) { send(new KickClientLobbyRequest(targetId)); }

  @Override
  public void banClientLobby(int targetId, String reason) { send(new BanClientLobbyRequest(targetId, reason)); }

  @Override
  public void unbanClientLobby(int targetId) { send(new UnbanClientLobbyRequest(targetId)); }

  @Override
  public void moveClientLobby(int targetId, int team) { send(new MoveClientLobbyRequest(targetId, team)); }

  @Override
  public void startClientLobby() {
    sendLine(LobbyProtocol.writeCommand(LobbyProtocol.START_CLIENT_LOBBY), List.of());
  }

  public void retryClientLobbyGame(int gameId) { send(new RetryClientLobbyGameRequest(gameId)); }

  /** Asks to open again the hosted game that still sits in its lobby, after the connection dropped. */
  public void requestOpenLobbyRecovery(int gameId, String nativeState) { send(new OpenLobbyRecoveryRequest(gameId, nativeState)); }

  @Override
  public void broadcastMessage(String message) { send(new BroadcastRequest(message, "broadcast")); }

  @Override
  public void closePlayerGame(int playerId) { send(new ClosePlayerGameRequest(playerId)); }

  @Override
  public void closePlayerLobby(int playerId) { send(new ClosePlayerLobbyRequest(playerId)); }

  @Override
  public void grantSubscription(int playerId, int days) { send(new GrantSubscriptionRequest(playerId, days)); }

  /**
   * These three forward to the AdminApi methods above.
   */
  public void closePlayersGame(int playerId) { closePlayerGame(playerId); }

  public void closePlayersLobby(int playerId) { closePlayerLobby(playerId); }

  public void grantBoosty(int playerId, int days) { grantSubscription(playerId, days); }

  /** Asks the server for the logs of these categories of an online player. */
  public void requestSupportDiagnostic(int playerId, List<String> categories) { send(new SupportDiagnosticRequest(playerId, categories)); }

  /** Answers a diagnostics request made to this player; archive is the Base64 zip or null. */
  public void sendSupportDiagnosticResult(String requestId, String status, String archive) { send(new SupportDiagnosticResult(requestId, status, archive)); }

  @Override
  public void destroy() {
    // Spring calls this when the application context closes, so shutdown also stops automatic
    // reconnecting.
    disconnect();
  }

  /** One socket with its reading thread; the futures carry the login handshake. */
  private final class Connection {
    private final Socket socket;
    private final OutputStream out;
    private final CompletableFuture<Long> session = new CompletableFuture<>();
    private final CompletableFuture<Player> login = new CompletableFuture<>();

    private Connection(String host, int port) throws IOException {
      socket = new Socket();
      // Connecting waits at most ten seconds. An IOException here reaches logIn, which sets
      // DISCONNECTED.
      socket.connect(new InetSocketAddress(host, port), 10_000);
      out = socket.getOutputStream();
    }

    private void start() {
      Thread reader = new Thread(this::read, "lobby-reader");
      // A daemon thread, so it does not keep the JVM running at exit.
      reader.setDaemon(true);
      reader.start();
    }

    private void read() {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        // readLine returns null when the server closes the stream, and throws once close() shuts
        // the socket from this side.
        while ((line = in.readLine()) != null) {
          onLine(line);
        }
      } catch (IOException e) {
        log.debug("Lobby connection closed: {}", e.toString());
      }
      IOException closed = new IOException("The lobby server closed the connection");
      // Failing both futures ends a logIn that is still waiting instead of letting it hit the
      // timeout. Futures that are already completed are unaffected.
      session.completeExceptionally(closed);
      login.completeExceptionally(closed);
      onConnectionLost(this);
    }

    private void onLine(String line) {
      ServerMessage message;
      try {
        message = LobbyProtocol.readServer(line);
      } catch (Exception e) {
        log.warn("Unreadable lobby message: {}", line, e);
        return;
      }
      if (message == null) {
        log.debug("Ignoring unknown lobby message: {}", line);
        return;
      }
      switch (message) {
        // Handshake replies complete the futures logIn waits on. Every message, these included,
        // then also goes to the listeners.
        case SessionResponse response -> session.complete(response.getSession());
        case LoginSuccessResponse response -> login.complete(response.getMe());
        case AuthenticationFailedResponse response -> login.completeExceptionally(new LoginException(response.getText()));
        case NoticeInfo notice -> onNotice(notice);
        case UidV2Challenge challenge -> onUidV2Challenge(challenge);
        default -> { }
      }
      dispatch(message);
    }

    /**
     * Synchronized, so lines sent from the challenge answer, the UI and other threads are never
     * interleaved.
     */
    private synchronized void sendLine(String line, List<String> secrets) {
      log.debug("Sending to lobby: {}", mask(line, secrets));
      try {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
      } catch (IOException e) {
        log.warn("Could not send to the lobby server", e);
        // Closing after a failed write makes the reader's readLine fail, which ends the connection
        // and may start a reconnect.
        close();
      }
    }

    private void send(ClientMessage message) {
      sendLine(LobbyProtocol.writeClient(message), message.stringsToMask());
    }

    private void close() {
      try {
        socket.close();
      } catch (IOException e) {
        log.debug("Closing the lobby socket failed", e);
      }
    }
  }
}
