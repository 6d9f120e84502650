/*
 * Immutable Lombok value holding a game id with getter and equality.
 */
package com.alnofen.client.discord;

import lombok.Value;

@Value
public class DiscordSpectateSecret {
  int gameId;
}
