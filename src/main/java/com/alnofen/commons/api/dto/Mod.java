/*
 * Describes a vault mod of type mod with its uploader Player, all versions, a separate
 * latestVersion link and its review summary.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A mod of the vault. */
@Getter
@Setter
@NoArgsConstructor
@Type("mod")
public class Mod extends AbstractEntity {
  private String displayName;
  private String author;
  private Boolean recommended;
  private Integer downloads;
  @Relationship("uploader")
  private Player uploader;
  @Relationship("versions")
  private List<ModVersion> versions;
  @Relationship("latestVersion")
  private ModVersion latestVersion;
  /**
   * The relationship is named reviewsSummary while the field is modReviewsSummary, so Lombok's
   * getter is getModReviewsSummary.
   */
  @Relationship("reviewsSummary")
  private ModReviewsSummary modReviewsSummary;
}
