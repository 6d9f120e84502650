package com.alnofen.client.fa.relay.event;

/**
 * Posted when the lobby of a game the player takes part in has just filled up.
 *
 * @param lobbyId the lobby or game id
 * @param title the lobby's title, used in the alert
 */
public record GameFullEvent(int lobbyId, String title) {
}
