package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The lobby could not start its game.
 */
data class ClientLobbyStartFailed @JvmOverloads constructor(
    @JsonProperty("lobby_id") val lobbyId: Int,
    val reason: String? = null
) : ServerMessage
