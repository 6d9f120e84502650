/*
 * Carries one game of the lobby's list; every property is nullable with a null default, so
 * @JvmOverloads also yields a no-argument constructor and a message may fill any subset. Some JSON
 * names differ from the Kotlin ones, notably rating_type, which lands in leaderboard. games holds
 * further GameInfo entries of the same shape.
 */
package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A game as the lobby lists it; the server may send several in games.
 */
data class GameInfo @JvmOverloads constructor(
    val uid: Int? = null,
    val title: String? = null,
    val host: String? = null,
    val mapname: String? = null,
    @JsonProperty("map_file_path") val mapFilePath: String? = null,
    @JsonProperty("featured_mod") val featuredMod: String? = null,
    @JsonProperty("sim_mods") val simMods: Map<String, String>? = null,
    val state: GameStatus? = null,
    @JsonProperty("game_type") val gameType: GameType? = null,
    val visibility: GameVisibility? = null,
    @JsonProperty("password_protected") val passwordProtected: Boolean? = null,
    @JsonProperty("num_players") val numPlayers: Int? = null,
    @JsonProperty("max_players") val maxPlayers: Int? = null,
    @JsonProperty("rating_type") val leaderboard: String? = null,
    @JsonProperty("rating_min") val ratingMin: Int? = null,
    @JsonProperty("rating_max") val ratingMax: Int? = null,
    @JsonProperty("enforce_rating_range") val enforceRatingRange: Boolean? = null,
    @JsonProperty("launched_at") val launchedAt: Double? = null,
    /** Team number to player names. */
    val teams: Map<String, List<String>>? = null,
    @JsonProperty("teams_ids") val teamIds: List<TeamIds>? = null,
    val games: List<GameInfo>? = null
) : ServerMessage {
    /**
     * Pairs a team id with its players' ids; unlike the outer fields, both are required.
     */
    data class TeamIds(@JsonProperty("team_id") val teamId: Int, @JsonProperty("player_ids") val playerIds: List<Int>)
}
