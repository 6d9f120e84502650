package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A match was found in a queue.
 */
data class MatchmakerMatchFoundResponse(
    @JsonProperty("queue_name") val queueName: String
) : ServerMessage
