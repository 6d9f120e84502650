package com.alnofen.commons.lobby

/**
 * A message of the running game, relayed to the server with target \"game\"; command and args are the game's own.
 */
data class GpgGameOutboundMessage @JvmOverloads constructor(
    val command: String,
    val args: List<Any?> = emptyList(),
    val target: String = "game"
) : ClientMessage
