package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A found match was cancelled.
 */
data class MatchmakerMatchCancelledResponse @JvmOverloads constructor(
    @JsonProperty("queue_name") val queueName: String? = null,
    @JsonProperty("game_id") val gameId: Int? = null
) : ServerMessage
