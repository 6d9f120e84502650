package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The player id is sent under the JSON key \"foe\".
 */
data class RemoveFoeRequest(
    @JsonProperty("foe") val playerId: Int
) : ClientMessage
