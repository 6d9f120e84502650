/*
 * Keeps the last native game state and, on disconnect while an open game sits in "Lobby",
 * remembers its id. A recovery payload is then available once per disconnect. All methods share
 * this state under the object lock.
 */
package com.alnofen.client.game;

import com.alnofen.client.domain.GameBean;
import com.alnofen.commons.lobby.GameStatus;
import com.alnofen.commons.lobby.GpgGameOutboundMessage;

import java.util.Map;

final class OpenLobbyRecovery {
    private String nativeState = "";
    private Integer gameId;
    private boolean requested;

    synchronized void reset() {
        nativeState = "";
        gameId = null;
        requested = false;
    }

    synchronized void onNativeMessage(GpgGameOutboundMessage message) {
        if ("GameState".equals(message.getCommand()) && !message.getArgs().isEmpty()) {
            nativeState = String.valueOf(message.getArgs().get(0));
            // Leaving the lobby drops the remembered id, so pending() turns false and request
            // returns null.
            if (!"Lobby".equals(nativeState)) gameId = null;
        } else if ("GameEnded".equals(message.getCommand())) {
            reset();
        }
    }

    synchronized boolean disconnected(GameBean game) {
        // Allows one new request per disconnect, even when an id was kept from an earlier one.
        requested = false;
        if (game != null && game.getStatus() == GameStatus.OPEN && "Lobby".equals(nativeState)) gameId = game.getId();
        return gameId != null;
    }

    // Hands out the recovery payload at most once per disconnect; null otherwise.
    synchronized Map<String, Object> request(boolean processAlive) {
        if (!processAlive || !pending() || requested) return null;
        requested = true;
        // pending() guarantees gameId is non-null, which Map.of requires.
        return Map.of("game_id", gameId, "native_state", nativeState);
    }

    synchronized boolean pending() { return gameId != null && "Lobby".equals(nativeState); }
}
