package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Invites a player to the own party.
 */
data class InviteToPartyRequest(
    @JsonProperty("recipient_id") val playerId: Int
) : ClientMessage
