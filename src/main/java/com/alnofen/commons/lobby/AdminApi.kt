package com.alnofen.commons.lobby

/**
 * Administrative operations that each target a player by id; grantSubscription takes a number of
 * days, not an end time.
 */
interface AdminApi {
    /**
     * This message will broadcast a message to all connected users.
     */
    fun broadcastMessage(message: String)

    /**
     * This message will close a specified player's game instance within the server.
     */
    fun closePlayerGame(playerId: Int)

    /**
     * This request will kick player from current lobby
     */
    fun closePlayerLobby(playerId: Int)

    /**
     * This request will grant a specified player the specified number of days of subscription
     */
    fun grantSubscription(playerId: Int, days: Int)
}
