package com.alnofen.commons.lobby

/**
 * Players that came online or changed; the server sends them in batches.
 */
data class PlayerInfo @JvmOverloads constructor(
    val players: List<Player> = emptyList()
) : ServerMessage
