/*
 * Holds shared review counts and scores; abstract and without @Type, it is used only through its
 * map, mod and game subclasses.
 */
package com.alnofen.commons.api.dto;

import lombok.Getter;
import lombok.Setter;

/** Base of the review statistics of maps, mods and replays. */
@Getter
@Setter
public abstract class ReviewsSummary extends AbstractEntity {
  private Float positive;
  private Float negative;
  private Float score;
  private Float averageScore;
  private Integer reviews;
  private Float lowerBound;
}
