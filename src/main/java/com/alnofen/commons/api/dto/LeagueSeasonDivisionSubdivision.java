/*
 * Holds a subdivision of type leagueSeasonDivisionSubdivision, linked up to its division, with
 * rating bounds, highest score and three image URLs kept as plain strings rather than URL objects.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A subdivision of a division. */
@Getter
@Setter
@NoArgsConstructor
@Type("leagueSeasonDivisionSubdivision")
public class LeagueSeasonDivisionSubdivision extends AbstractEntity {
  private Integer subdivisionIndex;
  private String nameKey;
  private String descriptionKey;
  private Integer highestScore;
  /**
   * maxRating and minRating are Integer while LeaderboardEntry's rating is a Double, so comparing
   * them needs a conversion.
   */
  private Integer maxRating;
  private Integer minRating;
  private String imageUrl;
  private String mediumImageUrl;
  private String smallImageUrl;
  @Relationship("leagueSeasonDivision")
  private LeagueSeasonDivision leagueSeasonDivision;
}
