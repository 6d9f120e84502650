/*
 * Decides whether a lobby update just filled an open game that the local user takes part in while
 * the game runs. The player count must go from below the limit to at or above it.
 */
package com.alnofen.client.game;

import com.alnofen.commons.lobby.GameStatus;

final class GameFullTransition {

    static boolean reached(GameStatus previousStatus,
                           GameStatus newStatus,
                           long previousPlayers,
                           int previousMaxPlayers,
                           long newPlayers,
                           int newMaxPlayers,
                           boolean participant,
                           boolean gameRunning) {
        // Both limits must be positive, so a zero limit never counts as full.
        return previousStatus == GameStatus.OPEN
                && newStatus == GameStatus.OPEN
                && previousMaxPlayers > 0
                && previousPlayers < previousMaxPlayers
                && newMaxPlayers > 0
                && newPlayers >= newMaxPlayers
                && participant
                && gameRunning;
    }
}
