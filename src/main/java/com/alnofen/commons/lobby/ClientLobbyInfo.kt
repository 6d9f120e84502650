/*
 * Holds one lobby's state as an immutable value that implements ServerMessage, embedding Member
 * entries for players and Banned entries for excluded ones. JsonProperty annotations bind
 * snake_case keys to camelCase properties; other properties use their own names.
 */
package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * JvmOverloads gives Java callers extra constructors that leave out defaulted parameters from the
 * end, so slots falls back to 12 and the spot lists to empty.
 */
data class ClientLobbyInfo @JvmOverloads constructor(
    val id: Int,
    val host: Int?,
    /** name of the map*/
    val map: String?,
    /**size of the lobby*/
    val slots: Int = 12,
    val mods: List<String>,
    @JsonProperty("featured_mod")
    val featuredMod: String? = null,
    val mapgen: Boolean = false,
    @JsonProperty("game_options") val gameOptions: Map<String, Any>,
    val members: List<Member>,
    val countdown: Int? = null,
    val banned: List<Banned> = emptyList(),
    @JsonProperty("closed_spots") val closedSpots: List<Int> = emptyList(),
    @JsonProperty("reserved_spots") val reservedSpots: List<Int> = emptyList(),
    @JsonProperty("color_palette") val colorPalette: Map<String, Any>? = null,
    @JsonProperty("server_simulation")  val serverSimulation: Boolean = false
) : ServerMessage {
    /**
     * One player; faction, color and startSpot have no default, so Kotlin callers must pass null
     * explicitly.
     */
    data class Member @JvmOverloads constructor(
        @JsonProperty("player_id") val playerId: Int,
        val login: String,
        val role: String,
        @JsonProperty("group_role") val groupRole: String? = null,
        val team: Int,
        val faction: Int?,
        val color: Int?,
        @JsonProperty("start_spot") val startSpot: Int?,
        val ready: Boolean,
        val observer: Boolean = false,
        val cpu: Int? = null,
        val disconnected: Boolean = false,
        @JsonProperty("globally_muted") val globallyMuted: Boolean = false,
        @JsonProperty("performance_rating") val performanceRating: Map<String, Any>? = null
    )
    /**
     * Without JvmOverloads, Java callers must always pass reason.
     */
    data class Banned(
        @JsonProperty("player_id") val playerId: Int,
        val login: String,
        val reason: String? = null
    )
}
