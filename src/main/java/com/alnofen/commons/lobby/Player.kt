/*
 * Models a player as embedded in "player_info" and "welcome" lines. Only id and login are
 * required; the other fields default to null or empty. ratings maps a key to per-leaderboard
 * stats.
 */
package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A player as the lobby server describes it in its player info.
 */
data class Player(
    val id: Int,
    val login: String,
    val avatar: Avatar? = null,
    val country: String? = null,
    val clan: String? = null,
    val ratings: Map<String, LeaderboardStats> = emptyMap(),
    /** ISO-8601 end of the player's subscription, or null without one. */
    @JsonProperty("subscription_expires_at") val subscriptionExpiresAt: String? = null,
) {
    /**
     * The JSON key "tooltip" is read into description.
     */
    data class Avatar(
        val url: String,
        @JsonProperty("tooltip") val description: String? = null,
    )

    /**
     * When these keys are absent, the stats read as 0 games and no rating.
     */
    data class LeaderboardStats(
        @JsonProperty("number_of_games") val numberOfGames: Int = 0,
        val rating: LeaderboardRating? = null,
    ) {
        /**
         * Mean and deviation are both required whenever a rating object is present.
         */
        data class LeaderboardRating(val mean: Float, val deviation: Float)
    }
}
