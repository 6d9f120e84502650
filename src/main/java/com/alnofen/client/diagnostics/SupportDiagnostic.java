/*
 * Immutable value of one diagnostics request; validate is the check a client runs before
 * collecting logs for it, and it throws IllegalArgumentException at the first rule that fails.
 */
package com.alnofen.client.diagnostics;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One request for a player's logs: who asked, whose logs, which categories (CLIENT, GAME,
 * NETWORK), when (epoch milliseconds) and where it stands (REQUESTED, OFFLINE, READY, NO_LOGS,
 * FAILED).
 */
public record SupportDiagnostic(String id, int targetId, int requesterId, String targetName, List<String> categories,
                                long createdAt, String status) {

  /**
   * Names must match exactly, so "client" in lower case is refused.
   */
  private static final Set<String> CATEGORIES = Set.of("CLIENT", "GAME", "NETWORK");

  /**
   * Refuses a request that is not for this player, has no id, or names no, an unknown or a
   * repeated category.
   */
  public void validate(int playerId) {
    if (id == null || id.isBlank()) {
      throw new IllegalArgumentException("Diagnostics request without id");
    }
    if (targetId != playerId) {
      throw new IllegalArgumentException("Diagnostics request " + id + " is for player " + targetId);
    }
    // Comparing the set size with the list size spots repeats: ["GAME", "GAME"] gives a set of 1
    // against a list of 2 and is refused.
    if (categories == null || categories.isEmpty() || !CATEGORIES.containsAll(categories)
        || new HashSet<>(categories).size() != categories.size()) {
      throw new IllegalArgumentException("Diagnostics request " + id + " has bad categories " + categories);
    }
  }
}
