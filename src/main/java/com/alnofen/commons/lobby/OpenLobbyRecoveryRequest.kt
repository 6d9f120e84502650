package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Asks to open again the game that the player hosts, still sitting in its lobby, after the lobby connection dropped.
 */
data class OpenLobbyRecoveryRequest(
    @JsonProperty("game_id") val gameId: Int,
    @JsonProperty("native_state") val nativeState: String
) : ClientMessage
