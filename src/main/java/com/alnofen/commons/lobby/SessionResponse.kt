package com.alnofen.commons.lobby

/**
 * The session id the server hands out before authentication.
 */
data class SessionResponse(
    val session: Long
) : ServerMessage
