/*
 * Maps a game resource of type game: plain attributes plus relationships to its host Player,
 * MapVersion, FeaturedMod, player stats, reviews and review summary, which the converter fills
 * from the response's relationships.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import java.time.OffsetDateTime;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A played game (a replay). */
@Getter
@Setter
@NoArgsConstructor
@Type("game")
public class Game extends AbstractEntity {
  private String name;
  private OffsetDateTime startTime;
  private OffsetDateTime endTime;
  private Integer replayTicks;
  private Boolean replayAvailable;
  private String validity;
  private String victoryCondition;
  @Relationship("host")
  private Player host;
  @Relationship("mapVersion")
  private MapVersion mapVersion;
  @Relationship("featuredMod")
  private FeaturedMod featuredMod;
  /**
   * GamePlayerStats links back here through its game relationship, so a fetched graph can hold
   * cycles between the two.
   */
  @Relationship("playerStats")
  private List<GamePlayerStats> playerStats;
  @Relationship("reviews")
  private List<GameReview> reviews;
  @Relationship("reviewsSummary")
  private GameReviewsSummary reviewsSummary;
}
