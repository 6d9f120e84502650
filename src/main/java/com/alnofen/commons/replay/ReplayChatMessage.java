/*
 * Holds an immutable chat record whose time ReplayDataParser derives from the chat tick at ten
 * ticks a second.
 */
package com.alnofen.commons.replay;

import java.time.Duration;

import lombok.Value;

/** A chat message recorded in a replay, at its game time. */
@Value
public class ReplayChatMessage {
  Duration time;
  String sender;
  String receiver;
  String message;
}
