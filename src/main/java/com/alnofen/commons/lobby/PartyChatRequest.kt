package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A party chat line.
 */
data class PartyChatRequest(
    @JsonProperty("party_id") val partyId: String,
    val text: String
) : ClientMessage
