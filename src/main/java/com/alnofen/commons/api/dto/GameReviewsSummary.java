/*
 * Binds the shared ReviewsSummary statistics to one Game as type gameReviewsSummary; Game refers
 * back to it through its reviewsSummary relationship.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** The review statistics of a replay. */
@Getter
@Setter
@NoArgsConstructor
@Type("gameReviewsSummary")
public class GameReviewsSummary extends ReviewsSummary {
  @Relationship("game")
  private Game game;
}
