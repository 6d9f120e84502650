/*
 * Binds the shared ReviewsSummary statistics to one Map as type mapReviewsSummary; Map reaches it
 * through its reviewsSummary relationship.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** The review statistics of a map. */
@Getter
@Setter
@NoArgsConstructor
@Type("mapReviewsSummary")
public class MapReviewsSummary extends ReviewsSummary {
  @Relationship("map")
  private Map map;
}
