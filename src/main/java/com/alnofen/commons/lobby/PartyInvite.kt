package com.alnofen.commons.lobby

/**
 * Another player invites the own player to a party.
 */
data class PartyInvite(
    val sender: Int
) : ServerMessage
