/*
 * Describes one version of a mod as type modVersion, with its uid, ModType, file name, icon,
 * flags, URLs, parent Mod and reviews.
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

/** One version of a mod. */
@Getter
@Setter
@NoArgsConstructor
@Type("modVersion")
public class ModVersion extends AbstractEntity {
  private String uid;
  private ModType type;
  private String description;
  /**
   * As in MapVersion, the ComparableVersion is written out as its toString text, e.g. "3.1",
   * rather than as an object.
   */
  @JsonSerialize(using = ToStringSerializer.class)
  private ComparableVersion version;
  private String filename;
  private String icon;
  private Boolean ranked;
  private Boolean hidden;
  private URL thumbnailUrl;
  private URL downloadUrl;
  @Relationship("mod")
  private Mod mod;
  @Relationship("reviews")
  private List<ModVersionReview> reviews;
}
