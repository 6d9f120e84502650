/*
 * Carries a game uid and an optional password, and stringsToMask lists the password only when it
 * is set.
 */
package com.alnofen.commons.lobby

/**
 * Joins a hosted game.
 */
data class JoinGameRequest @JvmOverloads constructor(
    val uid: Int,
    val password: String? = null
) : ClientMessage {
    override fun stringsToMask(): List<String> = listOfNotNull(password)
}
