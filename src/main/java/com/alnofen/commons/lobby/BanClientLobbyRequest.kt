package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Ban player
 * @param targetId - ID of the player to ban
 * @param reason - Self-explanatory reason why player was banned
 */
data class BanClientLobbyRequest(@JsonProperty("target_id") val targetId: Int, val reason: String) : ClientMessage
