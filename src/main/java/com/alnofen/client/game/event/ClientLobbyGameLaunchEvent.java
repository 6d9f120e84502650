package com.alnofen.client.game.event;

import lombok.Value;

/**
 * Signals a game launch from the client's perspective.
 */
@Value
public class ClientLobbyGameLaunchEvent {
    /**
     * The ID of the game to launch.
     */
    int gameId;

    /**
     * The user's team.
     */
    int team;
}
