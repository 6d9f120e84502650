/*
 * Describes one version of a map as type mapVersion: size, player count, flags, download and
 * thumbnail links as java.net.URL, its parent Map and its reviews.
 */
package com.alnofen.commons.api.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import java.net.URL;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.maven.artifact.versioning.ComparableVersion;

/** One version of a map. */
@Getter
@Setter
@NoArgsConstructor
@Type("mapVersion")
public class MapVersion extends AbstractEntity {
  private String description;
  private Integer maxPlayers;
  private Integer width;
  private Integer height;
  /**
   * ToStringSerializer writes the ComparableVersion as its toString text, so a version built from
   * "1.2" goes out as the JSON string "1.2" instead of the object's fields.
   */
  @JsonSerialize(using = ToStringSerializer.class)
  private ComparableVersion version;
  private String folderName;
  private Boolean ranked;
  private Boolean hidden;
  private URL thumbnailUrlSmall;
  private URL thumbnailUrlLarge;
  private URL downloadUrl;
  @Relationship("map")
  private Map map;
  @Relationship("reviews")
  private List<MapVersionReview> reviews;
}
