package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Joins a client lobby.
 */
data class JoinClientLobbyRequest @JvmOverloads constructor(
    @JsonProperty("lobby_id") val lobbyId: Int,
    @JsonProperty("server_simulation") val serverSimulation: Boolean = false
) : ClientMessage
