/*
 * Immutable pair of a game id and an expiry instant given in epoch milliseconds.
 */
package com.alnofen.client.lobby.client.event;

public record ShowPendingGameReturnEvent(int gameId, long expiresAtEpochMillis) {
}
