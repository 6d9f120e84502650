package com.alnofen.commons.lobby

/**
 * The server accepted the authenticate request; me is the own player.
 */
data class LoginSuccessResponse(
    val me: Player
) : ServerMessage
