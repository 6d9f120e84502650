/*
 * Records one earlier name of a Player with the time of the change, as type nameRecord; Player
 * lists these through its names relationship.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import java.time.OffsetDateTime;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A name a player had before. */
@Getter
@Setter
@NoArgsConstructor
@Type("nameRecord")
public class NameRecord extends AbstractEntity {
  private String name;
  private OffsetDateTime changeTime;
  @Relationship("player")
  private Player player;
}
