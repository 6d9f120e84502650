/*
 * Stand-in for the lobby server's parties: a player invites another (the inviter's party is made
 * on the first invite), the invited player accepts and joins it, the owner kicks members, anyone
 * leaves (the next member owns the party when the owner leaves), and party chat goes to every
 * member. Every member gets the party (update_party) after each change; the matchmaker searches
 * with all of a party's members.
 */
package com.alnofen.stub.lobby;

import com.alnofen.commons.lobby.AcceptInviteToPartyRequest;
import com.alnofen.commons.lobby.InviteToPartyRequest;
import com.alnofen.commons.lobby.KickPlayerFromPartyRequest;
import com.alnofen.commons.lobby.LobbyProtocol;
import com.alnofen.commons.lobby.PartyChat;
import com.alnofen.commons.lobby.PartyChatRequest;
import com.alnofen.commons.lobby.PartyInfo;
import com.alnofen.commons.lobby.PartyInvite;
import com.alnofen.commons.lobby.PartyKick;
import com.alnofen.commons.lobby.ServerMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Parties {

  private final LobbyServer server;
  private final Map<Integer, Party> partyOf = new HashMap<>();

  private static final class Party {
    final String id = UUID.randomUUID().toString().replace("-", "");
    int owner;
    final List<Integer> members = new ArrayList<>();
    final Set<Integer> invited = new HashSet<>();

    Party(int owner) {
      this.owner = owner;
      members.add(owner);
    }
  }

  private Parties(LobbyServer server) {
    this.server = server;
  }

  /** Adds the party requests to the lobby stand-in. */
  public static Parties register(LobbyServer server) {
    Parties parties = new Parties(server);
    server.registerHandler(InviteToPartyRequest.class, parties::invite);
    server.registerHandler(AcceptInviteToPartyRequest.class, parties::accept);
    server.registerHandler(KickPlayerFromPartyRequest.class, parties::kick);
    server.registerHandler(PartyChatRequest.class, parties::chat);
    server.registerCommandHandler(LobbyProtocol.LEAVE_PARTY, session -> parties.leave(session.getPlayerId()));
    server.addLogoutListener(session -> parties.leave(session.getPlayerId()));
    return parties;
  }

  /** The members of the player's party, or the player alone. */
  public synchronized List<Integer> membersOf(int playerId) {
    Party party = partyOf.get(playerId);
    return party == null ? List.of(playerId) : List.copyOf(party.members);
  }

  private synchronized void invite(LobbyServer.Session session, InviteToPartyRequest request) {
    int playerId = session.getPlayerId();
    LobbyServer.Session recipient = server.getSession(request.getPlayerId());
    Party party = partyOf.get(playerId);
    if (recipient == null || request.getPlayerId() == playerId || (party != null && party.owner != playerId)) {
      return;
    }
    if (party == null) {
      party = new Party(playerId);
      partyOf.put(playerId, party);
      sendInfo(party);
    }
    party.invited.add(request.getPlayerId());
    recipient.send(new PartyInvite(playerId));
  }

  private synchronized void accept(LobbyServer.Session session, AcceptInviteToPartyRequest request) {
    int playerId = session.getPlayerId();
    Party party = partyOf.get(request.getPlayerId());
    if (party == null || !party.invited.remove(playerId)) {
      return;
    }
    leave(playerId);
    party.members.add(playerId);
    partyOf.put(playerId, party);
    sendInfo(party);
  }

  private synchronized void kick(LobbyServer.Session session, KickPlayerFromPartyRequest request) {
    Party party = partyOf.get(session.getPlayerId());
    if (party == null || party.owner != session.getPlayerId() || request.getPlayerId() == party.owner
        || !party.members.contains(request.getPlayerId())) {
      return;
    }
    remove(party, request.getPlayerId());
    LobbyServer.Session kicked = server.getSession(request.getPlayerId());
    if (kicked != null) {
      kicked.send(new PartyKick(party.id));
    }
  }

  private synchronized void leave(int playerId) {
    Party party = partyOf.get(playerId);
    if (party == null) {
      return;
    }
    remove(party, playerId);
    LobbyServer.Session session = server.getSession(playerId);
    if (session != null) {
      session.send(new PartyInfo());
    }
  }

  private void remove(Party party, int playerId) {
    party.members.remove(Integer.valueOf(playerId));
    partyOf.remove(playerId);
    if (party.members.isEmpty()) {
      return;
    }
    if (party.owner == playerId) {
      party.owner = party.members.getFirst();
    }
    sendInfo(party);
  }

  private synchronized void chat(LobbyServer.Session session, PartyChatRequest request) {
    Party party = partyOf.get(session.getPlayerId());
    if (party == null || !party.id.equals(request.getPartyId()) || request.getText() == null || request.getText().isBlank()) {
      return;
    }
    send(party, new PartyChat(party.id, session.getPlayerId(), server.getPlayer(session.getPlayerId()).getLogin(), request.getText()));
  }

  private void sendInfo(Party party) {
    send(party, new PartyInfo(party.id, party.owner,
        party.members.stream().map(member -> new PartyInfo.PartyMember(member, List.of())).toList()));
  }

  private void send(Party party, ServerMessage message) {
    party.members.forEach(member -> {
      LobbyServer.Session session = server.getSession(member);
      if (session != null) {
        session.send(message);
      }
    });
  }
}
