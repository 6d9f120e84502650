/*
 * Stand-in for the lobby server's client lobbies: a player creates a lobby (and is its admin) or
 * joins one, an autohost lobby has no host and launches once its players are ready. Every change
 * (options, faction, colour, ready, cpu, observer, start spot) sends a new ClientLobbyInfo to all
 * members, chat is relayed to them, "!votekick <id or login>" with "!yes"/"!no" votes a player out, and
 * kick, ban and unban act (as does a moderator closing a member's game). Start sends each member its game launch and then removes the member
 * from the lobby with the reason game_launched. An autohost launch can be launched again
 * (client_lobby_retry) until its connect timeout ends. Lobbies are listed as games whose id is
 * the lobby id plus the client's autohost offset; a launched game is one of the custom games, listed as playing once
 * it runs and closed when its players have ended it.
 */
package com.alnofen.stub.lobby;

import com.alnofen.commons.lobby.BanClientLobbyRequest;
import com.alnofen.commons.lobby.ClientLobbyChat;
import com.alnofen.commons.lobby.ClientLobbyChatRequest;
import com.alnofen.commons.lobby.ClientLobbyInfo;
import com.alnofen.commons.lobby.ClientLobbyKicked;
import com.alnofen.commons.lobby.ClientLobbyStartFailed;
import com.alnofen.commons.lobby.ClosePlayerGameRequest;
import com.alnofen.commons.lobby.Faction;
import com.alnofen.commons.lobby.GameInfo;
import com.alnofen.commons.lobby.GameLaunchResponse;
import com.alnofen.commons.lobby.GameStatus;
import com.alnofen.commons.lobby.GameType;
import com.alnofen.commons.lobby.GameVisibility;
import com.alnofen.commons.lobby.JoinClientLobbyRequest;
import com.alnofen.commons.lobby.KickClientLobbyRequest;
import com.alnofen.commons.lobby.LobbyProtocol;
import com.alnofen.commons.lobby.MoveClientLobbyRequest;
import com.alnofen.commons.lobby.RetryClientLobbyGameRequest;
import com.alnofen.commons.lobby.SetClientLobbyOptionRequest;
import com.alnofen.commons.lobby.UnbanClientLobbyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class ClientLobbies {

  /** The client lists a lobby as the game with this offset added to the lobby id. */
  static final int GAME_ID_OFFSET = 900_000_000;
  /** Seconds an autohost launch may be launched again (the client's GAFAutolobbyConnectTimeout). */
  static final int AUTOHOST_CONNECT_TIMEOUT_SECONDS = 60;
  private static final long VOTE_MILLIS = 30_000;
  private static final long VOTE_BAN_MILLIS = TimeUnit.MINUTES.toMillis(5);

  private final LobbyServer server;
  private final CustomGames customGames;
  private final Map<Integer, Lobby> lobbies = new LinkedHashMap<>();
  private final Map<Integer, Lobby> lobbyOf = new HashMap<>();
  /** Autohost launches that may be launched again: game id, then player id. */
  private final Map<Integer, Map<Integer, GameLaunchResponse>> pendingLaunches = new HashMap<>();
  /** The titles of those launches' games. */
  private final Map<Integer, String> pendingTitles = new HashMap<>();
  private int nextLobbyId = 1;
  private int nextGameId = 1000;

  private static final class Member {
    final int playerId;
    final String login;
    String role;
    int team = 1;
    Integer faction;
    Integer color;
    Integer startSpot;
    boolean ready;
    boolean observer;
    Integer cpu;

    Member(int playerId, String login, String role) {
      this.playerId = playerId;
      this.login = login;
      this.role = role;
    }
  }

  private static final class Vote {
    final int targetId;
    final String targetLogin;
    final String initiatorLogin;
    final Set<Integer> yes = new LinkedHashSet<>();
    final Set<Integer> no = new LinkedHashSet<>();
    final long endsAt = System.currentTimeMillis() + VOTE_MILLIS;

    Vote(int targetId, String targetLogin, String initiatorLogin) {
      this.targetId = targetId;
      this.targetLogin = targetLogin;
      this.initiatorLogin = initiatorLogin;
    }
  }

  private static final class Lobby {
    final int id;
    Integer host;
    String title;
    String map;
    String featuredMod = "faf";
    int slots = 8;
    boolean serverSimulation;
    final Map<String, Object> gameOptions = new LinkedHashMap<>();
    final Map<Integer, Member> members = new LinkedHashMap<>();
    final Map<Integer, ClientLobbyInfo.Banned> banned = new LinkedHashMap<>();
    final Map<Integer, Long> bannedUntil = new HashMap<>();
    Vote vote;

    Lobby(int id, Integer host, String title, String map) {
      this.id = id;
      this.host = host;
      this.title = title;
      this.map = map;
    }
  }

  private ClientLobbies(LobbyServer server, CustomGames customGames) {
    this.server = server;
    this.customGames = customGames;
  }

  /** Adds the client-lobby requests to the lobby stand-in. */
  public static ClientLobbies register(LobbyServer server, CustomGames customGames) {
    ClientLobbies lobbies = new ClientLobbies(server, customGames);
    server.registerCommandHandler(LobbyProtocol.CREATE_CLIENT_LOBBY, lobbies::create);
    server.registerCommandHandler(LobbyProtocol.LEAVE_CLIENT_LOBBY, session -> lobbies.leave(session.getPlayerId()));
    server.registerCommandHandler(LobbyProtocol.START_CLIENT_LOBBY, lobbies::start);
    server.registerHandler(JoinClientLobbyRequest.class, lobbies::join);
    server.registerHandler(SetClientLobbyOptionRequest.class, lobbies::setOption);
    server.registerHandler(ClientLobbyChatRequest.class, lobbies::chat);
    server.registerHandler(KickClientLobbyRequest.class, (session, request) -> lobbies.kick(session, request.getTargetId(), null));
    server.registerHandler(BanClientLobbyRequest.class, (session, request) -> lobbies.kick(session, request.getTargetId(), request.getReason()));
    server.registerHandler(UnbanClientLobbyRequest.class, lobbies::unban);
    server.registerHandler(MoveClientLobbyRequest.class, lobbies::move);
    server.registerHandler(RetryClientLobbyGameRequest.class, lobbies::retry);
    // Takes the place of the custom games' handling, which it calls first.
    server.registerHandler(ClosePlayerGameRequest.class, (session, request) -> {
      customGames.closePlayersGame(session, request);
      lobbies.close(session, request.getPlayerId());
    });
    server.addLoginListener(lobbies::sendListing);
    server.addLogoutListener(session -> lobbies.leave(session.getPlayerId()));
    return lobbies;
  }

  /** Opens a lobby without a host, which launches when its players are ready. */
  public synchronized int openAutohostLobby(String title, String map) {
    Lobby lobby = new Lobby(nextLobbyId++, null, title, map);
    lobbies.put(lobby.id, lobby);
    server.broadcast(listing(lobby, GameStatus.OPEN));
    return lobby.id;
  }

  private synchronized void create(LobbyServer.Session session) {
    int playerId = session.getPlayerId();
    leave(playerId);
    String login = server.getPlayer(playerId).getLogin();
    Lobby lobby = new Lobby(nextLobbyId++, playerId, login + "'s lobby", null);
    lobbies.put(lobby.id, lobby);
    addMember(lobby, playerId, "admin");
  }

  private synchronized void join(LobbyServer.Session session, JoinClientLobbyRequest request) {
    int playerId = session.getPlayerId();
    Lobby lobby = lobbies.get(request.getLobbyId());
    if (lobby == null) {
      session.send(new ClientLobbyKicked(request.getLobbyId(), "lobby_closed"));
      return;
    }
    if (lobby.members.containsKey(playerId)) {
      session.send(snapshot(lobby));
      return;
    }
    Long bannedUntil = lobby.bannedUntil.get(playerId);
    if (bannedUntil != null && bannedUntil > System.currentTimeMillis()) {
      ClientLobbyInfo.Banned ban = lobby.banned.get(playerId);
      session.send(new ClientLobbyKicked(lobby.id, ban == null ? "votekicked" : "banned", ban == null ? null : ban.getReason()));
      return;
    }
    if (lobby.members.size() >= lobby.slots) {
      session.send(new ClientLobbyKicked(lobby.id, "lobby_full"));
      return;
    }
    leave(playerId);
    addMember(lobby, playerId, server.isModerator(playerId) ? "moderator" : "player");
  }

  private void addMember(Lobby lobby, int playerId, String role) {
    Member member = new Member(playerId, server.getPlayer(playerId).getLogin(), role);
    member.faction = 5;
    member.startSpot = freeSpot(lobby);
    member.observer = member.startSpot == null;
    member.color = member.observer ? null : freeColor(lobby);
    lobby.members.put(playerId, member);
    lobbyOf.put(playerId, lobby);
    changed(lobby);
  }

  private Integer freeSpot(Lobby lobby) {
    for (int spot = 1; spot <= lobby.slots; spot++) {
      int candidate = spot;
      if (lobby.members.values().stream().noneMatch(member -> !member.observer && Integer.valueOf(candidate).equals(member.startSpot))) {
        return spot;
      }
    }
    return null;
  }

  private int freeColor(Lobby lobby) {
    for (int color = 1; ; color++) {
      if (!colorTaken(lobby, color, 0)) {
        return color;
      }
    }
  }

  private static boolean colorTaken(Lobby lobby, int color, int exceptPlayerId) {
    return lobby.members.values().stream()
        .anyMatch(member -> member.playerId != exceptPlayerId && !member.observer && Integer.valueOf(color).equals(member.color));
  }

  private synchronized void leave(int playerId) {
    Lobby lobby = lobbyOf.remove(playerId);
    if (lobby == null) {
      return;
    }
    lobby.members.remove(playerId);
    if (lobby.vote != null && lobby.vote.targetId == playerId) {
      endVote(lobby);
    }
    if (lobby.host != null && lobby.host == playerId) {
      Member next = lobby.members.values().stream().findFirst().orElse(null);
      if (next == null) {
        lobbies.remove(lobby.id);
        server.broadcast(listing(lobby, GameStatus.CLOSED));
        return;
      }
      lobby.host = next.playerId;
      next.role = "admin";
    }
    changed(lobby);
  }

  private synchronized void setOption(LobbyServer.Session session, SetClientLobbyOptionRequest request) {
    int playerId = session.getPlayerId();
    if ("decline_game_launch".equals(request.getKey())) {
      Map<Integer, GameLaunchResponse> launches = pendingLaunches.get(intValue(request.getValue(), 0));
      if (launches != null) {
        launches.remove(playerId);
      }
      return;
    }
    Lobby lobby = lobbyOf.get(playerId);
    if (lobby == null) {
      return;
    }
    Member self = lobby.members.get(playerId);
    String key = request.getKey();
    Object value = request.getValue();
    boolean admin = "admin".equals(self.role);
    switch (key) {
      case "faction" -> {
        int faction = intValue(value, 0);
        if (!self.ready && faction >= 1 && faction <= Faction.values().length) {
          self.faction = faction;
        }
      }
      case "color" -> {
        int color = intValue(value, 0);
        if (!self.ready && !self.observer && color >= 1 && !colorTaken(lobby, color, playerId)) {
          self.color = color;
        }
      }
      case "ready" -> self.ready = Boolean.TRUE.equals(value) && !self.observer;
      case "cpu" -> self.cpu = intValue(value, 0);
      case "observer" -> {
        boolean observer = Boolean.TRUE.equals(value);
        Integer spot = observer ? null : freeSpot(lobby);
        if (observer || spot != null) {
          self.observer = observer;
          self.ready = false;
          self.startSpot = spot;
          self.color = observer ? null : freeColor(lobby);
        }
      }
      case "start_spot" -> {
        int spot = intValue(value, 0);
        boolean free = lobby.members.values().stream()
            .noneMatch(member -> member != self && !member.observer && Integer.valueOf(spot).equals(member.startSpot));
        if (spot >= 1 && spot <= lobby.slots && free && !lobby.members.get(playerId).ready) {
          self.startSpot = spot;
          if (self.observer) {
            self.observer = false;
            self.color = freeColor(lobby);
          }
        }
      }
      case "title" -> {
        if (admin && value != null && !String.valueOf(value).isBlank()) {
          lobby.title = String.valueOf(value);
        }
      }
      default -> {
        // A moderator may change the balance (featured mod), as the client offers it to them.
        boolean moderator = "moderator".equals(self.role) && "game.featured_mod".equals(key);
        if (!(admin || moderator) || !key.startsWith("game.")) {
          return;
        }
        setGameOption(lobby, key.substring("game.".length()), value);
      }
    }
    changed(lobby);
    if (lobby.host == null && allReady(lobby)) {
      launch(lobby);
    }
  }

  private static void setGameOption(Lobby lobby, String name, Object value) {
    switch (name) {
      case "featured_mod" -> lobby.featuredMod = String.valueOf(value);
      case "max_players" -> lobby.slots = Math.max(lobby.members.size(), Math.min(16, intValue(value, lobby.slots)));
      case "server_simulation" -> lobby.serverSimulation = Boolean.TRUE.equals(value);
      case "mapgen_map" -> lobby.map = String.valueOf(value);
      default -> {
        if (value == null) {
          lobby.gameOptions.remove(name);
        } else {
          lobby.gameOptions.put(name, value);
        }
      }
    }
  }

  private synchronized void chat(LobbyServer.Session session, ClientLobbyChatRequest request) {
    Lobby lobby = lobbyOf.get(session.getPlayerId());
    String text = request.getText();
    if (lobby == null || text == null || text.isBlank()) {
      return;
    }
    Member self = lobby.members.get(session.getPlayerId());
    String command = text.trim();
    if (command.startsWith("!votekick ")) {
      // The target is named by id or, as the client's Tab completion writes it, by login.
      String target = command.substring("!votekick ".length()).trim();
      startVote(lobby, self, lobby.members.values().stream().filter(member -> member.login.equalsIgnoreCase(target))
          .mapToInt(member -> member.playerId).findFirst().orElse(intValue(target, 0)));
    } else if ("!yes".equals(command) || "!no".equals(command)) {
      castVote(lobby, self, "!yes".equals(command));
    } else {
      sendToMembers(lobby, new ClientLobbyChat(lobby.id, self.login, text));
    }
  }

  private void startVote(Lobby lobby, Member initiator, int targetId) {
    Member target = lobby.members.get(targetId);
    long active = lobby.members.values().stream().filter(member -> !member.observer).count();
    if (lobby.vote != null || target == null || target == initiator || initiator.observer || active < 3
        || "admin".equals(target.role) || "moderator".equals(target.role)) {
      return;
    }
    lobby.vote = new Vote(targetId, target.login, initiator.login);
    lobby.vote.yes.add(initiator.playerId);
    int voteTargetId = targetId;
    Vote vote = lobby.vote;
    Thread.ofVirtual().start(() -> {
      try {
        Thread.sleep(VOTE_MILLIS);
      } catch (InterruptedException e) {
        return;
      }
      synchronized (this) {
        if (lobby.vote == vote && lobby.vote.targetId == voteTargetId) {
          endVote(lobby);
        }
      }
    });
    decideVote(lobby);
  }

  private void castVote(Lobby lobby, Member voter, boolean yes) {
    Vote vote = lobby.vote;
    if (vote == null || voter.playerId == vote.targetId || voter.observer
        || vote.yes.contains(voter.playerId) || vote.no.contains(voter.playerId)) {
      return;
    }
    (yes ? vote.yes : vote.no).add(voter.playerId);
    decideVote(lobby);
  }

  /** A majority of the players other than the target removes the target for five minutes. */
  private void decideVote(Lobby lobby) {
    Vote vote = lobby.vote;
    int voters = (int) lobby.members.values().stream().filter(member -> !member.observer && member.playerId != vote.targetId).count();
    int required = voters / 2 + 1;
    if (vote.yes.size() >= required) {
      endVote(lobby);
      lobby.bannedUntil.put(vote.targetId, System.currentTimeMillis() + VOTE_BAN_MILLIS);
      remove(lobby, vote.targetId, "votekicked", null);
      return;
    }
    if (vote.no.size() > voters - required) {
      endVote(lobby);
      return;
    }
    Set<Integer> voted = new LinkedHashSet<>(vote.yes);
    voted.addAll(vote.no);
    Map<String, Object> state = new LinkedHashMap<>();
    state.put("active", true);
    state.put("vote_id", vote.targetId + ":" + vote.initiatorLogin);
    state.put("target_id", vote.targetId);
    state.put("target_login", vote.targetLogin);
    state.put("initiator_login", vote.initiatorLogin);
    state.put("yes_count", vote.yes.size());
    state.put("no_count", vote.no.size());
    state.put("required", required);
    state.put("voted_ids", List.copyOf(voted));
    state.put("remaining_ms", Math.max(0, vote.endsAt - System.currentTimeMillis()));
    sendVote(lobby, state);
  }

  private void endVote(Lobby lobby) {
    lobby.vote = null;
    sendVote(lobby, Map.of("active", false));
  }

  private void sendVote(Lobby lobby, Map<String, Object> state) {
    try {
      sendToMembers(lobby, new ClientLobbyChat(lobby.id, "\0vote", LobbyProtocol.MAPPER.writeValueAsString(state)));
    } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A moderator closes the game of a player who is in a lobby: the player is taken out of it. */
  private synchronized void close(LobbyServer.Session session, int playerId) {
    Lobby lobby = lobbyOf.get(playerId);
    if (lobby != null && server.isModerator(session.getPlayerId())) {
      remove(lobby, playerId, "kicked", null);
    }
  }

  /** The host (admin) or a moderator kicks a lower-ranked member; with a reason it is a ban. */
  private synchronized void kick(LobbyServer.Session session, int targetId, String banReason) {
    Lobby lobby = lobbyOf.get(session.getPlayerId());
    if (lobby == null || !lobby.members.containsKey(targetId) || !outranks(lobby.members.get(session.getPlayerId()), lobby.members.get(targetId))) {
      return;
    }
    if (banReason != null) {
      Member target = lobby.members.get(targetId);
      lobby.banned.put(targetId, new ClientLobbyInfo.Banned(targetId, target.login, banReason.isBlank() ? null : banReason));
      lobby.bannedUntil.put(targetId, Long.MAX_VALUE);
    }
    remove(lobby, targetId, banReason != null ? "banned" : "kicked", banReason);
  }

  private static int rank(Member member) {
    return switch (member.role) {
      case "admin" -> 3;
      case "moderator" -> 2;
      default -> 0;
    };
  }

  private static boolean outranks(Member actor, Member target) {
    return rank(actor) >= 2 && rank(actor) > rank(target);
  }

  private void remove(Lobby lobby, int playerId, String reason, String banReason) {
    LobbyServer.Session target = server.getSession(playerId);
    leave(playerId);
    if (target != null) {
      target.send(new ClientLobbyKicked(lobby.id, reason, banReason));
    }
  }

  private synchronized void unban(LobbyServer.Session session, UnbanClientLobbyRequest request) {
    Lobby lobby = lobbyOf.get(session.getPlayerId());
    if (lobby != null && rank(lobby.members.get(session.getPlayerId())) >= 2 && lobby.banned.remove(request.getTargetId()) != null) {
      lobby.bannedUntil.remove(request.getTargetId());
      changed(lobby);
    }
  }

  private synchronized void move(LobbyServer.Session session, MoveClientLobbyRequest request) {
    Lobby lobby = lobbyOf.get(session.getPlayerId());
    Member target = lobby == null ? null : lobby.members.get(request.getTargetId());
    if (target != null && (rank(lobby.members.get(session.getPlayerId())) >= 2 || target.playerId == session.getPlayerId())) {
      target.team = request.getTeam();
      changed(lobby);
    }
  }

  private synchronized void start(LobbyServer.Session session) {
    Lobby lobby = lobbyOf.get(session.getPlayerId());
    if (lobby == null) {
      return;
    }
    if (!"admin".equals(lobby.members.get(session.getPlayerId()).role) || !allReady(lobby)) {
      session.send(new ClientLobbyStartFailed(lobby.id, "not_ready"));
      return;
    }
    launch(lobby);
  }

  private static boolean allReady(Lobby lobby) {
    List<Member> players = lobby.members.values().stream().filter(member -> !member.observer).toList();
    return !players.isEmpty() && (lobby.host != null || players.size() >= 2) && players.stream().allMatch(member -> member.ready);
  }

  /** Every member gets its launch, then leaves the lobby with the reason game_launched. */
  private void launch(Lobby lobby) {
    int gameId = nextGameId++;
    boolean autohost = lobby.host == null;
    Map<String, String> options = new LinkedHashMap<>();
    lobby.gameOptions.forEach((name, value) -> options.put(name, String.valueOf(value)));
    if (autohost) {
      options.put("GAFAutolobbyConnectTimeout", String.valueOf(AUTOHOST_CONNECT_TIMEOUT_SECONDS));
    }
    int players = (int) lobby.members.values().stream().filter(member -> !member.observer).count();
    Map<Integer, GameLaunchResponse> launches = new LinkedHashMap<>();
    for (Member member : lobby.members.values()) {
      Faction faction = member.faction == null ? null : Faction.values()[member.faction - 1];
      launches.put(member.playerId, new GameLaunchResponse(gameId, GameType.CUSTOM, lobby.featuredMod, lobby.map, faction,
          member.observer ? -1 : member.team, players, member.startSpot, member.color, List.of(), Map.copyOf(options), null));
    }
    String host = lobby.host == null ? null : lobby.members.get(lobby.host).login;
    customGames.addLaunched(gameId, lobby.title, host, lobby.map, lobby.featuredMod,
        lobby.members.values().stream().filter(member -> !member.observer).map(member -> member.playerId).toList());
    List<Integer> memberIds = new ArrayList<>(launches.keySet());
    memberIds.forEach(lobbyOf::remove);
    lobby.members.clear();
    lobby.vote = null;
    launches.forEach((playerId, launch) -> {
      LobbyServer.Session member = server.getSession(playerId);
      if (member != null) {
        member.send(launch);
        member.send(new ClientLobbyKicked(lobby.id, "game_launched"));
      }
    });
    lobbies.remove(lobby.id);
    server.broadcast(listing(lobby, GameStatus.CLOSED));
    if (autohost) {
      pendingLaunches.put(gameId, launches);
      pendingTitles.put(gameId, lobby.title);
      Thread.ofVirtual().start(() -> {
        try {
          Thread.sleep(TimeUnit.SECONDS.toMillis(AUTOHOST_CONNECT_TIMEOUT_SECONDS));
        } catch (InterruptedException e) {
          return;
        }
        synchronized (this) {
          pendingLaunches.remove(gameId);
          pendingTitles.remove(gameId);
        }
      });
      openAutohostLobby(lobby.title, lobby.map);
    }
  }

  /** A player of a pending autohost launch gets the same launch again. */
  private synchronized void retry(LobbyServer.Session session, RetryClientLobbyGameRequest request) {
    GameLaunchResponse launch = pendingLaunches.getOrDefault(request.getGameId(), Map.of()).get(session.getPlayerId());
    if (launch == null) {
      session.send(new com.alnofen.commons.lobby.NoticeInfo("error", "This game can no longer be joined."));
      return;
    }
    customGames.rejoinLaunched(launch.getUid(), pendingTitles.get(launch.getUid()), launch.getMapname(), launch.getMod(),
        session.getPlayerId());
    session.send(launch);
  }

  private void changed(Lobby lobby) {
    sendToMembers(lobby, snapshot(lobby));
    server.broadcast(listing(lobby, GameStatus.OPEN));
  }

  private void sendToMembers(Lobby lobby, com.alnofen.commons.lobby.ServerMessage message) {
    lobby.members.keySet().forEach(playerId -> {
      LobbyServer.Session session = server.getSession(playerId);
      if (session != null) {
        session.send(message);
      }
    });
  }

  private static ClientLobbyInfo snapshot(Lobby lobby) {
    List<ClientLobbyInfo.Member> members = lobby.members.values().stream()
        .map(member -> new ClientLobbyInfo.Member(member.playerId, member.login, member.role, null, member.team, member.faction,
            member.color, member.startSpot, member.ready, member.observer, member.cpu))
        .toList();
    return new ClientLobbyInfo(lobby.id, lobby.host, lobby.map, lobby.slots, List.of(), lobby.featuredMod, false,
        Map.copyOf(lobby.gameOptions), members, null, List.copyOf(lobby.banned.values()), List.of(), List.of(), null,
        lobby.serverSimulation);
  }

  private synchronized void sendListing(LobbyServer.Session session) {
    lobbies.values().forEach(lobby -> session.send(listing(lobby, GameStatus.OPEN)));
  }

  private GameInfo listing(Lobby lobby, GameStatus state) {
    List<Member> players = lobby.members.values().stream().filter(member -> !member.observer).toList();
    Map<Integer, List<Integer>> idsByTeam = new LinkedHashMap<>();
    Map<String, List<String>> teams = new LinkedHashMap<>();
    players.forEach(member -> {
      idsByTeam.computeIfAbsent(member.team, team -> new ArrayList<>()).add(member.playerId);
      teams.computeIfAbsent(String.valueOf(member.team), team -> new ArrayList<>()).add(member.login);
    });
    String host = lobby.host == null ? null : lobby.members.containsKey(lobby.host) ? lobby.members.get(lobby.host).login : null;
    return new GameInfo(GAME_ID_OFFSET + lobby.id, lobby.title, host, lobby.map, lobby.map == null ? null : "maps/" + lobby.map + ".zip",
        lobby.featuredMod, Map.of(), state, GameType.CUSTOM, GameVisibility.PUBLIC, false, players.size(), lobby.slots, "global",
        null, null, false, null, teams,
        idsByTeam.entrySet().stream().map(entry -> new GameInfo.TeamIds(entry.getKey(), entry.getValue())).toList(), null);
  }

  private static int intValue(Object value, int fallback) {
    if (value instanceof Number number) {
      return number.intValue();
    }
    try {
      return value == null ? fallback : Integer.parseInt(String.valueOf(value).trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }
}
