package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Closes the lobby connection of a player.
 */
data class ClosePlayerLobbyRequest @JvmOverloads constructor(
    @JsonProperty("user_id") val playerId: Int,
    override val action: String = "closelobby"
) : AdminRequest
