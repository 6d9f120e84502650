/*
 * Stand-in for the lobby server's open lobby recovery: when the connection of a player in a game
 * still open (not launched) drops, such as its host's, it keeps that game's record; when the same
 * player, signed in again, asks for it (open_lobby_recovery) while the game still sits in its lobby,
 * the game is listed again with the same id, title, map and host and the player back in it, and
 * others may join it. A game it has no record of for that player is answered with the notice
 * "Open lobby recovery is unavailable.". Its admin route
 * (/admin/lobby/close-connection?player=<id>) cuts a player's lobby connection.
 */
package com.alnofen.stub.lobby;

import com.alnofen.commons.lobby.NoticeInfo;
import com.alnofen.commons.lobby.OpenLobbyRecoveryRequest;
import com.sun.net.httpserver.HttpHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OpenLobbyRecoveries {

  private OpenLobbyRecoveries() {
  }

  static void register(LobbyServer lobby, CustomGames customGames) {
    // The open game that each dropped player was in, by player id.
    Map<Integer, CustomGames.Game> dropped = new ConcurrentHashMap<>();
    lobby.addLogoutListener(session -> {
      CustomGames.Game game = customGames.openGameOf(session.getPlayerId());
      if (game != null) {
        dropped.put(session.getPlayerId(), game);
      }
    });
    lobby.registerHandler(OpenLobbyRecoveryRequest.class, (session, request) -> {
      CustomGames.Game game = dropped.get(session.getPlayerId());
      if (game == null || game.id != request.getGameId() || !"Lobby".equals(request.getNativeState())) {
        session.send(new NoticeInfo("warning", "Open lobby recovery is unavailable."));
        return;
      }
      dropped.remove(session.getPlayerId());
      customGames.reopen(game, session.getPlayerId());
    });
  }

  /** The admin route that closes the lobby connection of the player with the id of the query's "player". */
  public static HttpHandler closeConnectionRoute(LobbyServer lobby) {
    return exchange -> {
      String query = exchange.getRequestURI().getQuery();
      LobbyServer.Session session = query == null || !query.startsWith("player=") ? null
          : lobby.getSession(Integer.parseInt(query.substring("player=".length())));
      if (session != null) {
        session.close();
      }
      exchange.sendResponseHeaders(session == null ? 404 : 204, -1);
      exchange.close();
    };
  }
}
