/*
 * Records a score of type leagueSeasonScore, linking to a LeagueSeason and a
 * LeagueSeasonDivisionSubdivision; returningPlayer is a primitive that defaults to false.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A player's score in a league season. */
@Getter
@Setter
@NoArgsConstructor
@Type("leagueSeasonScore")
public class LeagueSeasonScore extends AbstractEntity {
  /**
   * A bare loginId number rather than a Player relationship, so no player data comes with it.
   */
  private Integer loginId;
  private Integer gameCount;
  private Integer score;
  private boolean returningPlayer;
  @Relationship("leagueSeason")
  private LeagueSeason leagueSeason;
  @Relationship("leagueSeasonDivisionSubdivision")
  private LeagueSeasonDivisionSubdivision leagueSeasonDivisionSubdivision;
}
