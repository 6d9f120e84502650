/*
 * Sends one named lobby command with its key-value payload.
 */
package com.alnofen.client.lobby.client;

import java.util.Map;

public interface LobbyTransport {
  void send(String command, Map<String, Object> payload);
}
