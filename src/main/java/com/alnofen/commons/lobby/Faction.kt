/*
 * Maps each faction to its lower-case wire value: Jackson writes value through the annotated
 * getter and reads through fromValue, which ignores case, so "Cybran" gives CYBRAN and an unknown
 * or null value gives null.
 */
package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * A playable faction, written by its lower-case name.
 */
enum class Faction(@get:JsonValue val value: String) {
    UEF("uef"),
    AEON("aeon"),
    CYBRAN("cybran"),
    SERAPHIM("seraphim"),
    RANDOM("random");

    companion object {
        /** Reads the wire value; an unknown value gives null. */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String?): Faction? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
