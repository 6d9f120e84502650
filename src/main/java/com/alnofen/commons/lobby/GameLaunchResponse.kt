package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The server tells the client to start the game.
 */
data class GameLaunchResponse @JvmOverloads constructor(
    val uid: Int,
    @JsonProperty("game_type") val gameType: GameType? = null,
    val mod: String? = null,
    val mapname: String? = null,
    val faction: Faction? = null,
    val team: Int? = null,
    @JsonProperty("expected_players") val expectedPlayers: Int? = null,
    @JsonProperty("map_position") val mapPosition: Int? = null,
    val color: Int? = null,
    val args: List<String> = emptyList(),
    @JsonProperty("game_options") val gameOptions: Map<String, String>? = null,
    @JsonProperty("server_session") val serverSession: String? = null
) : ServerMessage
