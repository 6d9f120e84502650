/*
 * Carries a featured mod as JSON:API type featuredMod, with Lombok getters, setters and a
 * no-argument constructor for the converter to fill; visible is a primitive, so a missing value
 * stays false.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Type;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A featured mod (game mode). */
@Getter
@Setter
@NoArgsConstructor
@Type("featuredMod")
public class FeaturedMod extends AbstractEntity {
  private String technicalName;
  private String displayName;
  private String description;
  private boolean visible;
  private Integer order;
  private String gitUrl;
  private String gitBranch;
}
