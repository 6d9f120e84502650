package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Asks to launch the pending game of the lobby again.
 */
data class RetryClientLobbyGameRequest(
    @JsonProperty("game_id") val gameId: Int
) : ClientMessage
