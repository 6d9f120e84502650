/*
 * Maps game visibility to its lowercase wire string, which Jackson writes through the value getter
 * and reads back through fromValue.
 */
package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * Who may see a hosted game.
 */
enum class GameVisibility(@get:JsonValue val value: String) {
    PUBLIC("public"),
    FRIENDS("friends");

    /**
     * fromValue ignores case, so "FRIENDS" and "friends" both give FRIENDS, and a null value
     * matches no entry.
     */
    companion object {
        /** Reads the wire value; an unknown value gives null. */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String?): GameVisibility? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
