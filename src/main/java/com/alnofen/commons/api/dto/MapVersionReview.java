/*
 * Specialises the Review base as type mapVersionReview, tying text, score and player to one
 * MapVersion rather than to the Map as a whole.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A review of a map version. */
@Getter
@Setter
@NoArgsConstructor
@Type("mapVersionReview")
public class MapVersionReview extends Review {
  @Relationship("mapVersion")
  private MapVersion mapVersion;
}
