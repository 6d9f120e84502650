/*
 * Stand-in for the lobby server's moderator requests that are not about games: a granted
 * subscription (Boosty) extends the player's subscription end, which every client then sees in
 * the player info; a diagnostics request goes to the requested player's client, whose answer
 * (status and log archive) goes back to the requester.
 */
package com.alnofen.stub.lobby;

import com.alnofen.commons.lobby.GrantSubscriptionRequest;
import com.alnofen.commons.lobby.NoticeInfo;
import com.alnofen.commons.lobby.Player;
import com.alnofen.commons.lobby.SupportDiagnosticInfo;
import com.alnofen.commons.lobby.SupportDiagnosticRequest;
import com.alnofen.commons.lobby.SupportDiagnosticResult;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Moderation {

  private final LobbyServer lobby;
  private final Map<String, SupportDiagnosticInfo> diagnostics = new ConcurrentHashMap<>();

  private Moderation(LobbyServer lobby) {
    this.lobby = lobby;
  }

  /** Adds the moderator requests to the lobby stand-in. */
  public static Moderation register(LobbyServer lobby) {
    Moderation moderation = new Moderation(lobby);
    lobby.registerHandler(GrantSubscriptionRequest.class, moderation::grantSubscription);
    lobby.registerHandler(SupportDiagnosticRequest.class, moderation::requestDiagnostics);
    lobby.registerHandler(SupportDiagnosticResult.class, moderation::answerDiagnostics);
    return moderation;
  }

  private void grantSubscription(LobbyServer.Session session, GrantSubscriptionRequest request) {
    Player player = lobby.getPlayer(request.getPlayerId());
    if (!lobby.isModerator(session.getPlayerId()) || player == null || request.getDays() < 1) {
      return;
    }
    OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
    OffsetDateTime end = player.getSubscriptionExpiresAt() == null ? now : OffsetDateTime.parse(player.getSubscriptionExpiresAt());
    String expiresAt = (end.isBefore(now) ? now : end).plusDays(request.getDays()).toString();
    lobby.updatePlayer(new Player(player.getId(), player.getLogin(), player.getAvatar(), player.getCountry(), player.getClan(),
        player.getRatings(), expiresAt));
    session.send(new NoticeInfo("info", player.getLogin() + " has a subscription until " + expiresAt + "."));
  }

  private void requestDiagnostics(LobbyServer.Session session, SupportDiagnosticRequest request) {
    if (!lobby.isModerator(session.getPlayerId())) {
      return;
    }
    LobbyServer.Session target = lobby.getSession(request.getTargetId());
    Player player = lobby.getPlayer(request.getTargetId());
    SupportDiagnosticInfo info = new SupportDiagnosticInfo(target == null ? "" : UUID.randomUUID().toString(), request.getTargetId(),
        session.getPlayerId(), player == null ? "" : player.getLogin(), request.getCategories(), System.currentTimeMillis(),
        target == null ? "OFFLINE" : "REQUESTED", null);
    session.send(info);
    if (target != null) {
      diagnostics.put(info.getId(), info);
      if (target != session) {
        target.send(info);
      }
    }
  }

  private void answerDiagnostics(LobbyServer.Session session, SupportDiagnosticResult result) {
    SupportDiagnosticInfo request = diagnostics.get(result.getId());
    if (request == null || request.getTargetId() != session.getPlayerId()) {
      return;
    }
    diagnostics.remove(result.getId());
    LobbyServer.Session requester = lobby.getSession(request.getRequesterId());
    if (requester != null) {
      requester.send(new SupportDiagnosticInfo(request.getId(), request.getTargetId(), request.getRequesterId(), request.getTargetName(),
          request.getCategories(), request.getCreatedAt(), result.getStatus(), result.getArchive()));
    }
  }
}
