/*
 * Carries a friend's player ID, which Jackson maps to the JSON key "friend".
 */
package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

data class AddFriendRequest(@JsonProperty("friend") val playerId: Int) : ClientMessage
