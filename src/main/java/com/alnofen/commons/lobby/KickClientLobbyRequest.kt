package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Kicks a player from the current lobby.
 */
data class KickClientLobbyRequest(
    @JsonProperty("target_id") val targetId: Int
) : ClientMessage
