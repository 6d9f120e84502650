package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Moves a lobby member to a team.
 */
data class MoveClientLobbyRequest(
    @JsonProperty("target_id") val targetId: Int,
    val team: Int
) : ClientMessage
