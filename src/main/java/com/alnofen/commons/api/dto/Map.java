/*
 * Describes a vault map of type map with its author, all versions and a separate latestVersion
 * link to one MapVersion, plus a MapReviewsSummary; MapVersion links back through its map
 * relationship, so the two can reference each other.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A map of the vault. */
@Getter
@Setter
@NoArgsConstructor
@Type("map")
public class Map extends AbstractEntity {
  private String displayName;
  private Integer gamesPlayed;
  private Boolean recommended;
  @Relationship("author")
  private Player author;
  @Relationship("versions")
  private List<MapVersion> versions;
  @Relationship("latestVersion")
  private MapVersion latestVersion;
  @Relationship("reviewsSummary")
  private MapReviewsSummary reviewsSummary;
}
