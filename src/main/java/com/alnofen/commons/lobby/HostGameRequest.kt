/*
 * Carries the fields of a game-host request, and its defaults leave only title, map name and mod
 * required. The rating bounds and the range flag go out under snake_case keys.
 */
package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Hosts a custom game.
 */
data class HostGameRequest @JvmOverloads constructor(
    val title: String,
    val mapname: String,
    val mod: String,
    val visibility: GameVisibility = GameVisibility.PUBLIC,
    val password: String? = null,
    @JsonProperty("rating_min") val ratingMin: Int? = null,
    @JsonProperty("rating_max") val ratingMax: Int? = null,
    @JsonProperty("enforce_rating_range") val enforceRatingRange: Boolean = false
) : ClientMessage {
    /**
     * Lists the password for masking only when one is set; without one the list is empty.
     */
    override fun stringsToMask(): List<String> = listOfNotNull(password)
}
