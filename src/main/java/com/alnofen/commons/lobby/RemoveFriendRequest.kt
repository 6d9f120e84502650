package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The player id is sent under the JSON key \"friend\".
 */
data class RemoveFriendRequest(
    @JsonProperty("friend") val playerId: Int
) : ClientMessage
