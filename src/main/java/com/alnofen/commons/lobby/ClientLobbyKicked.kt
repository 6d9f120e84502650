package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The own player left a client lobby by the server's hand (game_launched, votekicked, autohost_disabled, lobby_full, banned).
 */
data class ClientLobbyKicked @JvmOverloads constructor(
    @JsonProperty("lobby_id") val lobbyId: Int,
    val reason: String? = null,
    @JsonProperty("ban_reason") val banReason: String? = null
) : ServerMessage
