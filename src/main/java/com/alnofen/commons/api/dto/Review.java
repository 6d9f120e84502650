/*
 * Holds text, score and reviewing player for all review types; being abstract with no @Type, only
 * subclasses are read or written.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;

import lombok.Getter;
import lombok.Setter;

/** Base of the reviews of maps, mods and replays. */
@Getter
@Setter
public abstract class Review extends AbstractEntity {
  private String text;
  /**
   * A Byte, so only -128 to 127 fit.
   */
  private Byte score;
  @Relationship("player")
  private Player player;
}
