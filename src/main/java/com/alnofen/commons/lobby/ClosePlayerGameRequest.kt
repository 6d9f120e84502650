package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Closes the game of a player.
 */
data class ClosePlayerGameRequest @JvmOverloads constructor(
    @JsonProperty("user_id") val playerId: Int,
    override val action: String = "closeFA"
) : AdminRequest
