package com.alnofen.commons.lobby

/**
 * Sets one lobby option (a lobby setting or the own slot's).
 */
data class SetClientLobbyOptionRequest(
    val key: String,
    val value: Any?
) : ClientMessage
