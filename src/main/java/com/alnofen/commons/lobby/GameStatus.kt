/*
 * Maps the three lobby game states to lower-case wire values, written through value and read
 * through fromValue.
 */
package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * State of a game as the lobby server reports it.
 */
enum class GameStatus(@get:JsonValue val value: String) {
    OPEN("open"),
    PLAYING("playing"),
    CLOSED("closed");

    /**
     * Matching ignores case, so "Playing" reads as PLAYING; null or an unknown string gives null.
     */
    companion object {
        /** Reads the wire value; an unknown value gives null. */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String?): GameStatus? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
