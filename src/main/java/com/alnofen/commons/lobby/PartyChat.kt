package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A party chat line.
 */
data class PartyChat(
    @JsonProperty("party_id") val partyId: String?,
    @JsonProperty("sender_id") val senderId: Int,
    val sender: String,
    val text: String
) : ServerMessage
