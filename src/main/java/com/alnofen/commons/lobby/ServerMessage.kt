package com.alnofen.commons.lobby

/**
 * A message the lobby server sends to the client.
 */
interface ServerMessage
