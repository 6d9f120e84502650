/*
 * Describes one season of type leagueSeason, linked to its League and LeagueLeaderboard, with both
 * a no-argument and an all-arguments constructor. No field here leads down to divisions;
 * LeagueSeasonDivision links up to the season instead.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import java.time.OffsetDateTime;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** One season of a league. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Type("leagueSeason")
public class LeagueSeason extends AbstractEntity {
  private String nameKey;
  private Integer seasonNumber;
  private Integer placementGames;
  private Integer placementGamesReturningPlayer;
  private OffsetDateTime startDate;
  private OffsetDateTime endDate;
  @Relationship("league")
  private League league;
  @Relationship("leagueLeaderboard")
  private LeagueLeaderboard leagueLeaderboard;
}
