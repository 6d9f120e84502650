/*
 * Immutable chat line; now() stamps it with the current clock instant.
 */
package com.alnofen.client.lobby.client;

import java.time.Instant;

public record ChatMessage(String sender, String text, Instant time) {

  public static ChatMessage now(String sender, String text) {
    return new ChatMessage(sender, text, Instant.now());
  }
}
