/*
 * Specialises the Review base as type modVersionReview, tying text, score and player to one
 * ModVersion rather than to the Mod as a whole.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A review of a mod version. */
@Getter
@Setter
@NoArgsConstructor
@Type("modVersionReview")
public class ModVersionReview extends Review {
  @Relationship("modVersion")
  private ModVersion modVersion;
}
