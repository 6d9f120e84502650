package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Lifts a lobby ban.
 */
data class UnbanClientLobbyRequest(
    @JsonProperty("target_id") val targetId: Int
) : ClientMessage
