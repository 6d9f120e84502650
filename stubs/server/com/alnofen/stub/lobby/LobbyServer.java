/*
 * Stand-in for the game's lobby server: a TCP server speaking the client's lobby protocol
 * (com.alnofen.commons.lobby.LobbyProtocol, one JSON object per line). It signs players in with a
 * token of the stand-in's sign-in part (TokenRegistry), keeps the online players, friends, foes and
 * avatars in memory and tells every client what changed. A player's info (ratings, clan) is built
 * at the first sign-in by the player source that the stand-in hands over. Other parts of the
 * stand-in add their requests through registerHandler.
 */
package com.alnofen.stub.lobby;

import com.alnofen.commons.lobby.AddFoeRequest;
import com.alnofen.commons.lobby.AddFriendRequest;
import com.alnofen.commons.lobby.AskSessionRequest;
import com.alnofen.commons.lobby.AuthenticateRequest;
import com.alnofen.commons.lobby.AuthenticationFailedResponse;
import com.alnofen.commons.lobby.AvatarListInfo;
import com.alnofen.commons.lobby.AvatarListRequest;
import com.alnofen.commons.lobby.BroadcastRequest;
import com.alnofen.commons.lobby.ClosePlayerLobbyRequest;
import com.alnofen.commons.lobby.LobbyProtocol;
import com.alnofen.commons.lobby.LoginSuccessResponse;
import com.alnofen.commons.lobby.NoticeInfo;
import com.alnofen.commons.lobby.Player;
import com.alnofen.commons.lobby.PlayerInfo;
import com.alnofen.commons.lobby.PlayerOfflineInfo;
import com.alnofen.commons.lobby.RemoveFoeRequest;
import com.alnofen.commons.lobby.RemoveFriendRequest;
import com.alnofen.commons.lobby.SelectAvatarRequest;
import com.alnofen.commons.lobby.ServerMessage;
import com.alnofen.commons.lobby.SessionResponse;
import com.alnofen.commons.lobby.SocialInfo;
import com.alnofen.stub.TokenRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

public final class LobbyServer implements AutoCloseable {

  private final ServerSocket serverSocket;
  private final Map<Integer, Session> online = new ConcurrentHashMap<>();
  private final Map<Integer, Player> players = new ConcurrentHashMap<>();
  private final Map<Integer, Set<Integer>> friends = new ConcurrentHashMap<>();
  private final Map<Integer, Set<Integer>> foes = new ConcurrentHashMap<>();
  private final List<Player.Avatar> avatars = new ArrayList<>();
  private final Set<Integer> moderators = ConcurrentHashMap.newKeySet();
  private final Map<Object, BiConsumer<Session, Object>> handlers = new ConcurrentHashMap<>();
  private final List<Consumer<Session>> logoutListeners = new ArrayList<>();
  private final List<Consumer<Session>> loginListeners = new ArrayList<>();
  /** Builds the info of a player from the id and login: what the data holds of the player. */
  private final BiFunction<Integer, String, Player> playerSource;

  private LobbyServer(ServerSocket serverSocket, BiFunction<Integer, String, Player> playerSource) {
    this.serverSocket = serverSocket;
    this.playerSource = playerSource;
    registerHandler(AddFriendRequest.class, (session, request) -> changeSocial(session, friends, foes, request.getPlayerId(), true));
    registerHandler(AddFoeRequest.class, (session, request) -> changeSocial(session, foes, friends, request.getPlayerId(), true));
    registerHandler(RemoveFriendRequest.class, (session, request) -> changeSocial(session, friends, foes, request.getPlayerId(), false));
    registerHandler(RemoveFoeRequest.class, (session, request) -> changeSocial(session, foes, friends, request.getPlayerId(), false));
    registerHandler(AvatarListRequest.class, (session, request) -> session.send(new AvatarListInfo(List.copyOf(avatars))));
    registerHandler(SelectAvatarRequest.class, this::selectAvatar);
    registerHandler(BroadcastRequest.class, (session, request) -> {
      if (moderators.contains(session.playerId)) {
        broadcast(new NoticeInfo("info", request.getMessage()));
      }
    });
    registerHandler(ClosePlayerLobbyRequest.class, (session, request) -> {
      Session target = online.get(request.getPlayerId());
      if (moderators.contains(session.playerId) && target != null) {
        target.send(new NoticeInfo("kick", "You have been kicked from the lobby by a moderator."));
        target.close();
      }
    });
  }

  /**
   * Listens on 127.0.0.1 at the port. The moderators may broadcast and kick; avatars are the
   * ones every player may wear. Without data, a player is known by id and login alone.
   */
  public static LobbyServer start(int port, Set<Integer> moderatorIds, List<Player.Avatar> availableAvatars) throws IOException {
    return start(port, moderatorIds, availableAvatars, (id, login) -> new Player(id, login, null, null, null, Map.of(), null));
  }

  /** As above, with the players' info built by the player source (id, login). */
  public static LobbyServer start(int port, Set<Integer> moderatorIds, List<Player.Avatar> availableAvatars,
                                  BiFunction<Integer, String, Player> playerSource) throws IOException {
    LobbyServer server = new LobbyServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), playerSource);
    server.moderators.addAll(moderatorIds);
    server.avatars.addAll(availableAvatars);
    Thread acceptor = new Thread(server::accept, "lobby-accept");
    acceptor.setDaemon(true);
    acceptor.start();
    return server;
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  /** Adds or replaces the handling of one request type, for signed-in sessions. */
  @SuppressWarnings("unchecked")
  public <T> void registerHandler(Class<T> type, BiConsumer<Session, T> handler) {
    handlers.put(type, (session, message) -> handler.accept(session, (T) message));
  }

  /** Adds or replaces the handling of a request that is only its command, such as create_client_lobby. */
  public void registerCommandHandler(String command, Consumer<Session> handler) {
    handlers.put(command, (session, ignored) -> handler.accept(session));
  }

  /** Called with a session that has just signed in, after it got the online players. */
  public synchronized void addLoginListener(Consumer<Session> listener) {
    loginListeners.add(listener);
  }

  /** Called with a session that ended after signing in. */
  public synchronized void addLogoutListener(Consumer<Session> listener) {
    logoutListeners.add(listener);
  }

  public void broadcast(ServerMessage message) {
    online.values().forEach(session -> session.send(message));
  }

  /** Sends the message to the signed-in players that the filter takes. */
  public void broadcast(ServerMessage message, java.util.function.IntPredicate to) {
    online.forEach((playerId, session) -> {
      if (to.test(playerId)) {
        session.send(message);
      }
    });
  }

  public boolean isFriend(int playerId, int friendId) {
    return friends.getOrDefault(playerId, Set.of()).contains(friendId);
  }

  public Session getSession(int playerId) {
    return online.get(playerId);
  }

  public Player getPlayer(int playerId) {
    return players.get(playerId);
  }

  public boolean isModerator(int playerId) {
    return moderators.contains(playerId);
  }

  /** Replaces what the lobby knows of a player and tells every client. */
  public void updatePlayer(Player player) {
    players.put(player.getId(), player);
    broadcast(new PlayerInfo(List.of(player)));
  }

  @Override
  public void close() throws IOException {
    serverSocket.close();
    online.values().forEach(Session::close);
  }

  private void accept() {
    while (!serverSocket.isClosed()) {
      try {
        Session session = new Session(serverSocket.accept());
        Thread reader = new Thread(session::read, "lobby-session");
        reader.setDaemon(true);
        reader.start();
      } catch (IOException e) {
        if (!serverSocket.isClosed()) {
          System.err.println("Lobby stand-in: accept failed: " + e);
        }
      }
    }
  }

  private void onMessage(Session session, Object message) {
    if (message instanceof AskSessionRequest) {
      session.sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
      session.send(new SessionResponse(session.sessionId));
    } else if (message instanceof AuthenticateRequest request) {
      authenticate(session, request);
    } else if (session.playerId != 0) {
      BiConsumer<Session, Object> handler = handlers.get(message instanceof String ? message : message.getClass());
      if (handler != null) {
        handler.accept(session, message);
      }
    }
  }

  private void authenticate(Session session, AuthenticateRequest request) {
    TokenRegistry.Grant grant = TokenRegistry.verify(request.getToken()).orElse(null);
    String reason = grant == null ? "Invalid or expired token."
        : session.sessionId == 0 || session.sessionId != request.getSession() ? "Unknown session."
        : request.getUniqueId().isBlank() ? "Device verification failed." : null;
    if (reason != null) {
      session.send(new AuthenticationFailedResponse(reason));
      return;
    }
    Session previous = online.get(grant.playerId());
    if (previous != null) {
      previous.send(new NoticeInfo("kick", "You logged in from another place."));
      previous.close();
    }
    session.playerId = grant.playerId();
    Player me = players.compute(grant.playerId(), (id, known) -> known != null ? known : playerSource.apply(id, grant.login()));
    online.put(me.getId(), session);
    session.send(new LoginSuccessResponse(me));
    session.send(socialInfo(me.getId()));
    session.send(new PlayerInfo(online.keySet().stream().map(players::get).toList()));
    online.values().stream().filter(other -> other != session).forEach(other -> other.send(new PlayerInfo(List.of(me))));
    List<Consumer<Session>> listeners;
    synchronized (this) {
      listeners = List.copyOf(loginListeners);
    }
    listeners.forEach(listener -> listener.accept(session));
  }

  private SocialInfo socialInfo(int playerId) {
    return new SocialInfo(List.copyOf(friends.getOrDefault(playerId, Set.of())), List.copyOf(foes.getOrDefault(playerId, Set.of())));
  }

  private void changeSocial(Session session, Map<Integer, Set<Integer>> list, Map<Integer, Set<Integer>> other, int playerId, boolean add) {
    if (add) {
      list.computeIfAbsent(session.playerId, id -> ConcurrentHashMap.newKeySet()).add(playerId);
      other.getOrDefault(session.playerId, new HashSet<>()).remove(playerId);
    } else {
      list.getOrDefault(session.playerId, new HashSet<>()).remove(playerId);
    }
    session.send(socialInfo(session.playerId));
  }

  private void selectAvatar(Session session, SelectAvatarRequest request) {
    Player.Avatar avatar = avatars.stream().filter(candidate -> candidate.getUrl().equals(request.getAvatar())).findFirst().orElse(null);
    if (request.getAvatar() != null && avatar == null) {
      session.send(new NoticeInfo("error", "This avatar is not available."));
      return;
    }
    Player changed = players.computeIfPresent(session.playerId, (id, player) -> new Player(player.getId(), player.getLogin(), avatar,
        player.getCountry(), player.getClan(), player.getRatings(), player.getSubscriptionExpiresAt()));
    broadcast(new PlayerInfo(List.of(changed)));
  }

  private void onClosed(Session session) {
    if (session.playerId != 0 && online.remove(session.playerId, session)) {
      broadcast(new PlayerOfflineInfo(List.of(session.playerId)));
      List<Consumer<Session>> listeners;
      synchronized (this) {
        listeners = List.copyOf(logoutListeners);
      }
      listeners.forEach(listener -> listener.accept(session));
    }
  }

  /** One client connection; playerId is 0 until it signed in. */
  public final class Session {
    private final Socket socket;
    private final OutputStream out;
    private volatile long sessionId;
    private volatile int playerId;

    private Session(Socket socket) throws IOException {
      this.socket = socket;
      this.out = socket.getOutputStream();
    }

    public int getPlayerId() {
      return playerId;
    }

    public synchronized void send(ServerMessage message) {
      try {
        out.write((LobbyProtocol.writeServer(message) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
      } catch (IOException e) {
        close();
      }
    }

    public void close() {
      try {
        socket.close();
      } catch (IOException ignored) {
        // already closed
      }
    }

    private void read() {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = in.readLine()) != null) {
          Object message;
          try {
            message = LobbyProtocol.readClient(line);
          } catch (Exception e) {
            System.err.println("Lobby stand-in: unreadable line " + line + ": " + e);
            continue;
          }
          if (message != null) {
            onMessage(this, message);
          }
        }
      } catch (IOException ignored) {
        // connection closed
      } finally {
        close();
        onClosed(this);
      }
    }
  }
}
