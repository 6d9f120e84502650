package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * This request is sent by the client to join a party leader's party.
 */
data class AcceptInviteToPartyRequest(@JsonProperty("sender_id") val playerId: Int) : ClientMessage
