package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Removes a player from the own party.
 */
data class KickPlayerFromPartyRequest(
    @JsonProperty("kicked_player_id") val playerId: Int
) : ClientMessage
