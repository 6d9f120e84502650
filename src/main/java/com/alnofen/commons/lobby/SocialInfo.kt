package com.alnofen.commons.lobby

/**
 * The own friend and foe lists.
 */
data class SocialInfo @JvmOverloads constructor(
    val friends: List<Int> = emptyList(),
    val foes: List<Int> = emptyList()
) : ServerMessage
