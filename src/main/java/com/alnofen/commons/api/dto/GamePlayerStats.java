/*
 * Describes one player's part in a game as type gamePlayerStats, linking to the Player, back to
 * the Game, and to LeaderboardRatingJournal entries, each of which points back here through its
 * gamePlayerStats relationship.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import java.time.OffsetDateTime;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** How one player did in a played game. */
@Getter
@Setter
@NoArgsConstructor
@Type("gamePlayerStats")
public class GamePlayerStats extends AbstractEntity {
  private Boolean ai;
  private Faction faction;
  private Integer color;
  private Integer team;
  private Integer startSpot;
  private Integer score;
  private OffsetDateTime scoreTime;
  @Relationship("player")
  private Player player;
  @Relationship("game")
  private Game game;
  @Relationship("ratingChanges")
  private List<LeaderboardRatingJournal> ratingChanges;
}
