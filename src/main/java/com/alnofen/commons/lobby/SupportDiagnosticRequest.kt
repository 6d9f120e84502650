package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A moderator asks for the logs of these categories (CLIENT, GAME, NETWORK) of an online player.
 */
data class SupportDiagnosticRequest @JvmOverloads constructor(
    @JsonProperty("target_id") val targetId: Int = 0,
    val categories: List<String> = emptyList()
) : ClientMessage
