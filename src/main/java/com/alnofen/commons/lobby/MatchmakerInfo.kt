/*
 * Lists the matchmaker queues from a "matchmaker_info" line; a line without "queues" gives an
 * empty list.
 */
package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The matchmaker queues and how many are searching.
 */
data class MatchmakerInfo @JvmOverloads constructor(
    val queues: List<MatchmakerQueue> = emptyList()
) : ServerMessage {
    /**
     * A queue missing team size or player count reads them as 1 and 0, and the pop time delta
     * stays null when absent.
     */
    data class MatchmakerQueue(
        @JsonProperty("queue_name") val queueName: String,
        @JsonProperty("team_size") val teamSize: Int = 1,
        @JsonProperty("num_players") val numPlayers: Int = 0,
        @JsonProperty("queue_pop_time_delta") val queuePopTimeDelta: Double? = null
    )
}
