/*
 * Stores a map's width and height as an immutable Lombok value and converts each to kilometres by
 * dividing by 51.2 and rounding to the nearest int. For example, 1024 gives 20 and 300 gives 5.86,
 * which rounds to 6.
 */
package com.alnofen.client.domain;

import lombok.Value;

/** The size of a map, in the game's units (512 of them are 10 km). */
@Value
public class MapSize {
  private static final float UNITS_PER_KM = 51.2f;

  int widthInPixels;
  int heightInPixels;

  public int getWidthInKm() {
    return Math.round(widthInPixels / UNITS_PER_KM);
  }

  public int getHeightInKm() {
    return Math.round(heightInPixels / UNITS_PER_KM);
  }
}
