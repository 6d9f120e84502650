/*
 * Holds only the technicalName of what a LeagueSeason points to through its leagueLeaderboard
 * relationship, as type leagueLeaderboard.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Type;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** The leaderboard a league season rates by. */
@Getter
@Setter
@NoArgsConstructor
@Type("leagueLeaderboard")
public class LeagueLeaderboard extends AbstractEntity {
  private String technicalName;
}
