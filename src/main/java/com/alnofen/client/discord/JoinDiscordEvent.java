/*
 * Immutable Lombok value event holding a channel URL string.
 */
package com.alnofen.client.discord;

import lombok.Value;

@Value
public class JoinDiscordEvent {
  String channelUrl;
}
