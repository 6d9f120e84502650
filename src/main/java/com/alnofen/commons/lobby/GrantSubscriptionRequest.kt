package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Grants a player days of subscription.
 */
data class GrantSubscriptionRequest @JvmOverloads constructor(
    @JsonProperty("user_id") val playerId: Int,
    val days: Int,
    override val action: String = "grant_subscription"
) : AdminRequest
