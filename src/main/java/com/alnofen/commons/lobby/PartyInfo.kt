/*
 * Describes the own party from an "update_party" line; every field has a default, so a partial
 * line still binds.
 */
package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The own party: its owner and members.
 */
data class PartyInfo @JvmOverloads constructor(
    @JsonProperty("party_id") val partyId: String? = null,
    val owner: Int? = null,
    val members: List<PartyMember> = emptyList()
) : ServerMessage {
    /**
     * A member needs player_id; a member without factions gets an empty list.
     */
    data class PartyMember(@JsonProperty("player_id") val playerId: Int, val factions: List<Faction> = emptyList())
}
