/*
 * Stand-in for the lobby server's custom games: hosting a game lists it for every signed-in
 * client (game_info; a friends-only game for its players and the host's friends), the host and
 * every joining player get the game launch, a wrong password (or, where the game enforces its
 * rating range, a rating outside it) is refused with an error notice, a player whose game ended
 * (the game's GameEnded) leaves it, and a game whose players have all gone is closed. The host or
 * a moderator may rename a game; a moderator may close a player's game.
 */
package com.alnofen.stub.lobby;

import com.alnofen.commons.lobby.ChangeGameTitleRequest;
import com.alnofen.commons.lobby.ClosePlayerGameRequest;
import com.alnofen.commons.lobby.GameInfo;
import com.alnofen.commons.lobby.GameLaunchResponse;
import com.alnofen.commons.lobby.GameStatus;
import com.alnofen.commons.lobby.GameType;
import com.alnofen.commons.lobby.GameVisibility;
import com.alnofen.commons.lobby.GpgGameOutboundMessage;
import com.alnofen.commons.lobby.HostGameRequest;
import com.alnofen.commons.lobby.JoinGameRequest;
import com.alnofen.commons.lobby.NoticeInfo;
import com.alnofen.commons.lobby.Player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class CustomGames {

  private final LobbyServer lobby;
  private final AtomicInteger nextId = new AtomicInteger(1);
  private final Map<Integer, Game> games = new LinkedHashMap<>();

  static final class Game {
    final int id;
    final HostGameRequest request;
    final String host;
    Integer hostId;
    final List<Integer> players = new ArrayList<>();
    String title;
    /** When the game was launched (seconds since the epoch); null while it is open. */
    Double launchedAt;
    /** A game launched from a client lobby is not listed (nor joined) before it runs. */
    boolean unlisted;

    Game(int id, HostGameRequest request, String host) {
      this.id = id;
      this.request = request;
      this.host = host;
      this.title = request.getTitle();
    }
  }

  private CustomGames(LobbyServer lobby) {
    this.lobby = lobby;
  }

  /** Adds the game requests to the lobby stand-in. */
  public static CustomGames register(LobbyServer lobby) {
    CustomGames customGames = new CustomGames(lobby);
    lobby.registerHandler(HostGameRequest.class, customGames::host);
    lobby.registerHandler(JoinGameRequest.class, customGames::join);
    lobby.registerHandler(ChangeGameTitleRequest.class, customGames::changeTitle);
    lobby.registerHandler(ClosePlayerGameRequest.class, customGames::closePlayersGame);
    lobby.registerHandler(GpgGameOutboundMessage.class, (session, message) -> {
      if ("GameEnded".equals(message.getCommand())) {
        customGames.leave(session.getPlayerId());
      }
    });
    lobby.addLoginListener(customGames::sendGames);
    // Before the game's own leave below, so that it sees the open game that a dropped player left.
    OpenLobbyRecoveries.register(lobby, customGames);
    lobby.addLogoutListener(session -> customGames.leave(session.getPlayerId()));
    return customGames;
  }

  private synchronized void host(LobbyServer.Session session, HostGameRequest request) {
    leave(session.getPlayerId());
    Game game = new Game(nextId.getAndIncrement(), request, lobby.getPlayer(session.getPlayerId()).getLogin());
    game.hostId = session.getPlayerId();
    game.players.add(session.getPlayerId());
    games.put(game.id, game);
    broadcast(game, info(game, GameStatus.OPEN));
    session.send(launch(game, session.getPlayerId()));
  }

  private synchronized void join(LobbyServer.Session session, JoinGameRequest request) {
    Game game = games.get(request.getUid());
    if (game == null || game.unlisted) {
      session.send(new NoticeInfo("error", "This game is not open."));
      return;
    }
    if (game.request.getPassword() != null && !game.request.getPassword().equals(request.getPassword())) {
      session.send(new NoticeInfo("error", "Bad password"));
      return;
    }
    if (game.request.getEnforceRatingRange() && !inRatingRange(game.request, lobby.getPlayer(session.getPlayerId()))) {
      session.send(new NoticeInfo("error", "Your rating is outside the game's rating range."));
      return;
    }
    leave(session.getPlayerId());
    game.players.add(session.getPlayerId());
    broadcast(game, info(game, GameStatus.OPEN));
    session.send(launch(game, session.getPlayerId()));
  }

  /** The host or a moderator renames a game; every client sees the new title. */
  private synchronized void changeTitle(LobbyServer.Session session, ChangeGameTitleRequest request) {
    Game game = games.get(request.getGameId());
    if (game == null || request.getTitle().isBlank()) {
      return;
    }
    if (!lobby.isModerator(session.getPlayerId()) && !game.host.equals(lobby.getPlayer(session.getPlayerId()).getLogin())) {
      session.send(new NoticeInfo("error", "Only the host or a moderator may rename this game."));
      return;
    }
    game.title = request.getTitle();
    broadcast(game, info(game, GameStatus.OPEN));
  }

  /** A moderator closes the game of a player: the player leaves it and is told why. */
  void closePlayersGame(LobbyServer.Session session, ClosePlayerGameRequest request) {
    if (!lobby.isModerator(session.getPlayerId())) {
      return;
    }
    leave(request.getPlayerId());
    LobbyServer.Session target = lobby.getSession(request.getPlayerId());
    if (target != null) {
      target.send(new NoticeInfo("info", "Your game was closed by a moderator."));
    }
  }

  private synchronized void leave(int playerId) {
    for (Game game : List.copyOf(games.values())) {
      if (game.players.remove(Integer.valueOf(playerId))) {
        boolean closed = game.players.isEmpty();
        if (closed) {
          games.remove(game.id);
        }
        if (closed || !game.unlisted) {
          broadcast(game, info(game, closed ? GameStatus.CLOSED : GameStatus.OPEN));
        }
      }
    }
  }

  /** The open game (not launched) that the player is in, or null. */
  synchronized Game openGameOf(int playerId) {
    return games.values().stream().filter(game -> game.launchedAt == null && game.players.contains(playerId))
        .findFirst().orElse(null);
  }

  /** Lists the game again as open with the player back in it, its host first. */
  synchronized void reopen(Game game, int playerId) {
    leave(playerId);
    games.putIfAbsent(game.id, game);
    if (game.host.equals(lobby.getPlayer(playerId).getLogin())) {
      game.players.addFirst(playerId);
    } else {
      game.players.add(playerId);
    }
    broadcast(game, info(game, GameStatus.OPEN));
  }

  /** The game runs (its replay stream started): every client sees it as playing, with its start time. */
  public synchronized void launched(int gameId) {
    Game game = games.get(gameId);
    if (game != null && game.launchedAt == null) {
      game.launchedAt = System.currentTimeMillis() / 1000.0;
      game.unlisted = false;
      broadcast(game, info(game, GameStatus.PLAYING));
    }
  }

  /** A game launched from a client lobby, with its players (listed once it runs). */
  synchronized void addLaunched(int gameId, String title, String host, String map, String mod, List<Integer> players) {
    Game game = new Game(gameId, new HostGameRequest(title, map == null ? "" : map, mod), host);
    game.players.addAll(players);
    game.unlisted = true;
    games.put(gameId, game);
  }

  /** A player launching a client lobby game again: back in it (the game again, if it had ended). */
  synchronized void rejoinLaunched(int gameId, String title, String map, String mod, int playerId) {
    Game game = games.get(gameId);
    if (game == null) {
      addLaunched(gameId, title, null, map, mod, List.of(playerId));
    } else if (!game.players.contains(playerId)) {
      game.players.add(playerId);
    }
  }

  /** The games the lobby lists, as /stats?resource=games counts them. */
  public synchronized int count() {
    return games.size();
  }

  private synchronized void sendGames(LobbyServer.Session session) {
    session.send(new GameInfo(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, games.values().stream().filter(game -> !game.unlisted && listedFor(game, session.getPlayerId()))
        .map(game -> info(game, GameStatus.OPEN)).toList()));
  }

  /** The player's global rating as the client shows it (mean less three deviations) lies in the game's range. */
  private static boolean inRatingRange(HostGameRequest request, Player player) {
    Player.LeaderboardStats stats = player.getRatings().get("global");
    double rating = stats == null || stats.getRating() == null ? 0
        : stats.getRating().getMean() - 3 * stats.getRating().getDeviation();
    return (request.getRatingMin() == null || rating >= request.getRatingMin())
        && (request.getRatingMax() == null || rating <= request.getRatingMax());
  }

  /** A friends-only game is listed for its players and the host's friends. */
  private boolean listedFor(Game game, int playerId) {
    return game.request.getVisibility() != GameVisibility.FRIENDS || game.players.contains(playerId)
        || game.hostId != null && lobby.isFriend(game.hostId, playerId);
  }

  private void broadcast(Game game, GameInfo info) {
    lobby.broadcast(info, playerId -> listedFor(game, playerId));
  }

  private GameInfo info(Game game, GameStatus state) {
    Map<String, List<String>> teams = new LinkedHashMap<>();
    Map<Integer, List<Integer>> playerIdsByTeam = new LinkedHashMap<>();
    for (int i = 0; i < game.players.size(); i++) {
      int team = teamOf(i);
      int playerId = game.players.get(i);
      teams.computeIfAbsent(String.valueOf(team), key -> new ArrayList<>()).add(lobby.getPlayer(playerId).getLogin());
      playerIdsByTeam.computeIfAbsent(team, key -> new ArrayList<>()).add(playerId);
    }
    List<GameInfo.TeamIds> teamIds = playerIdsByTeam.entrySet().stream()
        .map(entry -> new GameInfo.TeamIds(entry.getKey(), entry.getValue())).toList();
    HostGameRequest request = game.request;
    return new GameInfo(game.id, game.title, game.host, request.getMapname(), "maps/" + request.getMapname() + ".zip",
        request.getMod(), Map.of(), state == GameStatus.OPEN && game.launchedAt != null ? GameStatus.PLAYING : state, GameType.CUSTOM, request.getVisibility() == null ? GameVisibility.PUBLIC : request.getVisibility(),
        request.getPassword() != null, game.players.size(), 8, "global", request.getRatingMin(), request.getRatingMax(),
        request.getEnforceRatingRange(), game.launchedAt, teams, teamIds, null);
  }

  private GameLaunchResponse launch(Game game, int playerId) {
    int position = game.players.indexOf(playerId);
    return new GameLaunchResponse(game.id, GameType.CUSTOM, game.request.getMod(), game.request.getMapname(), null,
        teamOf(position), null, position + 1, position + 1, List.of(), Map.of(), null);
  }

  /** Players alternate between teams 2 and 3 in the order they joined. */
  private static int teamOf(int position) {
    return position % 2 + 2;
  }
}
