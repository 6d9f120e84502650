package com.alnofen.commons.lobby

/**
 * A message the client sends to the lobby server.
 */
interface ClientMessage {
    /**
     * The values of this message that must not show in a log line.
     */
    fun stringsToMask(): List<String> = emptyList()
}
