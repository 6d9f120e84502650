/*
 * Records one rating change as type leaderboardRatingJournal, tied to its GamePlayerStats and
 * Leaderboard. Example: meanBefore 1500.0 and meanAfter 1512.5 show a gain of 12.5 in mean.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** How one game changed a player's rating. */
@Getter
@Setter
@NoArgsConstructor
@Type("leaderboardRatingJournal")
public class LeaderboardRatingJournal extends AbstractEntity {
  private Double meanBefore;
  private Double deviationBefore;
  private Double meanAfter;
  private Double deviationAfter;
  @Relationship("gamePlayerStats")
  private GamePlayerStats gamePlayerStats;
  @Relationship("leaderboard")
  private Leaderboard leaderboard;
}
