/*
 * Holds an immutable key/value pair; ReplayDataParser stores every option value as text.
 */
package com.alnofen.commons.replay;

import lombok.Value;

/** A game option (key and value) recorded in a replay. */
@Value
public class GameOption {
  String key;
  String value;
}
