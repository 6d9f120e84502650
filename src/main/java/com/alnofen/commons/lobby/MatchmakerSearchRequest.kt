package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Starts ("start") or stops ("stop") the own party's search in a matchmaker queue, with the
 * factions the player chose to play.
 */
data class MatchmakerSearchRequest(
    @JsonProperty("queue_name") val queueName: String,
    val state: String,
    val factions: List<Faction> = emptyList()
) : ClientMessage
