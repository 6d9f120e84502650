/*
 * Records for clan invitations and the data around them: the invitation with its clan, players and
 * timestamps, the responses to invitations, an inbox grouping both, and the decision and
 * acknowledgement exchanged when answering.
 */
package com.alnofen.client.api;

import java.time.Instant;
import java.util.List;

public record ClanInvitation(
    String id,
    Clan clan,
    Player inviter,
    Player recipient,
    Instant createdAt,
    Instant expiresAt) {

  public record Clan(int id, String tag, String name) {
  }

  public record Player(int id, String login) {
  }

  public record Response(
      String id, Clan clan, Player inviter, Player recipient, String status, Instant respondedAt) {
  }

  /** Schema version, invitations and responses; missing responses default to an empty list. */
  public record Inbox(int schema, List<ClanInvitation> invitations, List<Response> responses) {
    /**
     * The two-argument constructor below also passes through this normalization.
     */
    public Inbox {
      responses = responses == null ? List.of() : responses;
    }

    public Inbox(int schema, List<ClanInvitation> invitations) {
      this(schema, invitations, List.of());
    }
  }

  public record Decision(String status, int clanId) {
  }

  public record ResponseAcknowledgement(String id, String status) {
  }
}
