package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Players that went offline.
 */
data class PlayerOfflineInfo @JvmOverloads constructor(
    @JsonProperty("player_ids") val playerIds: List<Int> = emptyList()
) : ServerMessage
