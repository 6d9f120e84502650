package com.alnofen.commons.lobby

/**
 * The lobby server refused the login; the message is the server's reason.
 */
class LoginException(message: String?) : RuntimeException(message)
