/*
 * Specialises the shared Review base as type gameReview, adding only the link to the reviewed
 * Game; text, score and player come from Review.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A review of a replay. */
@Getter
@Setter
@NoArgsConstructor
@Type("gameReview")
public class GameReview extends Review {
  @Relationship("game")
  private Game game;
}
