package com.alnofen.commons.lobby

/**
 * The server refused the authenticate request, with its reason.
 */
data class AuthenticationFailedResponse @JvmOverloads constructor(
    val text: String
) : ServerMessage
