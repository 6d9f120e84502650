package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * This data class encapsulates a request to authenticate an existing player
 */
data class AuthenticateRequest(
        val token : String,
        val session : Long,
        @JsonProperty("unique_id") val uniqueId : String) : ClientMessage {

    /**
     * Lists token and uniqueId as the strings to mask; session is not included.
     */
    override fun stringsToMask() : List<String> {
        return arrayOf(token, uniqueId).asList()
    }
}
