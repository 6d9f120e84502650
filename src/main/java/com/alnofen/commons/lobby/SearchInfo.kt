package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The own search state in a matchmaker queue.
 */
data class SearchInfo(
    @JsonProperty("queue_name") val queueName: String,
    val state: String
) : ServerMessage
