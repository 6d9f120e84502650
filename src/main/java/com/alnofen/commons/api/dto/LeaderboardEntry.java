/*
 * Joins a Player and a Leaderboard as type leaderboardEntry, with the rating as a Double and game
 * counts as Integer; every field is a wrapper, so an attribute missing from the response stays
 * null.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A player's standing on a leaderboard. */
@Getter
@Setter
@NoArgsConstructor
@Type("leaderboardEntry")
public class LeaderboardEntry extends AbstractEntity {
  private Double rating;
  private Integer totalGames;
  private Integer wonGames;
  @Relationship("player")
  private Player player;
  @Relationship("leaderboard")
  private Leaderboard leaderboard;
}
