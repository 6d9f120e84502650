/*
 * Immutable record of a banned player's id, login and ban reason.
 */
package com.alnofen.client.lobby.client;

public record BannedPlayer(int playerId, String login, String reason) {
}
