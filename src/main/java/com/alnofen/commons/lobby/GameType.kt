/*
 * Maps the three game kinds to lower-case wire values both ways, as GameStatus does; "Coop" reads
 * as COOP, and null or an unknown value gives null.
 */
package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * Kind of a game.
 */
enum class GameType(@get:JsonValue val value: String) {
    CUSTOM("custom"),
    MATCHMAKER("matchmaker"),
    COOP("coop");

    companion object {
        /** Reads the wire value; an unknown value gives null. */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String?): GameType? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
