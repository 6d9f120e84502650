/*
 * Converts factions to and from the API's lower-case names for Jackson. It uses the root locale so
 * that case mapping does not depend on the system locale.
 */
package com.alnofen.commons.api.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/** A faction of the game, as the API names it (lower case). */
public enum Faction {
  AEON, CYBRAN, UEF, SERAPHIM, NOMAD, CIVILIAN;

  @JsonValue
  public String getString() {
    return name().toLowerCase(Locale.ROOT);
  }

  @JsonCreator
  public static Faction fromString(String value) {
    // "uef" gives UEF, null gives null, and an unknown name makes valueOf throw
    // IllegalArgumentException.
    return value == null ? null : valueOf(value.toUpperCase(Locale.ROOT));
  }
}
