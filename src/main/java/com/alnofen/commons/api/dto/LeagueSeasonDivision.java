/*
 * Holds one division of type leagueSeasonDivision with its divisionIndex and text keys, linked up
 * to its LeagueSeason; subdivisions link to it through their leagueSeasonDivision relationship.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A division of a league season. */
@Getter
@Setter
@NoArgsConstructor
@Type("leagueSeasonDivision")
public class LeagueSeasonDivision extends AbstractEntity {
  private Integer divisionIndex;
  private String nameKey;
  private String descriptionKey;
  @Relationship("leagueSeason")
  private LeagueSeason leagueSeason;
}
