/*
 * Lombok value event carrying a nullable replay id; @NonFinal allows subclassing.
 */
package com.alnofen.client.discord;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class DiscordSpectateEvent {
  Integer replayId;
}
