package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Asks the server for a session id before authenticating.
 */
data class AskSessionRequest @JvmOverloads constructor(
    val version: String? = null,
    @JsonProperty("user_agent") val userAgent: String? = null
) : ClientMessage
