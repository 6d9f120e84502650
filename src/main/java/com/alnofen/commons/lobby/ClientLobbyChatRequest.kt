/*
 * Client message holding only chat text; it carries no lobby ID.
 */
package com.alnofen.commons.lobby

data class ClientLobbyChatRequest(val text: String) : ClientMessage
