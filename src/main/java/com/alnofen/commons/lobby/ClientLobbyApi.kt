package com.alnofen.commons.lobby

/**
 * Client-side lobby operations; each targetId is a player id, and every method returns nothing.
 */
interface ClientLobbyApi {
    /**
     * Create new lobby as a host.
     */
    fun createClientLobby()
    /**
     * Join a specific lobby.
     * @param lobbyId - join lobby id.
     */
    fun joinClientLobby(lobbyId: Int)
    /**
     * Same as joinClientLobby(lobbyId), with an explicit serverSimulation flag.
     */
    fun joinClientLobby(lobbyId: Int, serverSimulation: Boolean)
    /**
     * Leave current lobby
     */
    fun leaveClientLobby()
    /**
     * Set specific option on the host to the lobby.
     */
    fun setClientLobbyOption(key: String, value: Any)
    /**
     * Send chat to current lobby
     */
    fun sendClientLobbyChat(text: String)
    /**
     * Kick player from current lobby
     */
    fun kickClientLobby(targetId: Int)
    /**
     * Ban player
     */
    fun banClientLobby(targetId: Int, reason: String)
    /**
     * Unban player
     */
    fun unbanClientLobby(targetId: Int)
    /**
     * Move client lobby player to a different team
     */
    fun moveClientLobby(targetId: Int, team: Int)
    /**
     * Start client lobby
     */
    fun startClientLobby()
}
