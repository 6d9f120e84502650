/*
 * An immutable value, as @Value makes it: it has a constructor, getters and equality on all
 * fields.
 */
package com.alnofen.client.voice;

import lombok.Value;

/**
 * A channel of the voice server as its channel state announced it.
 */
@Value
public class VoiceChannel {
  int id;
  int parentId;
  String name;
  int position;
  boolean temporary;
}
