package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The own player was removed from the party.
 */
data class PartyKick @JvmOverloads constructor(
    @JsonProperty("party_id") val partyId: String? = null
) : ServerMessage
