/*
 * Server message with a chat line's lobby ID, sender and text.
 */
package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

data class ClientLobbyChat(@JsonProperty("lobby_id") val lobbyId: Int, val sender: String, val text: String) : ServerMessage
