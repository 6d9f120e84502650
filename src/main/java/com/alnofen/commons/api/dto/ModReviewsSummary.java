/*
 * Binds the shared ReviewsSummary statistics to one Mod as type modReviewsSummary; Mod holds it in
 * its modReviewsSummary field.
 */
package com.alnofen.commons.api.dto;

import com.github.jasminb.jsonapi.annotations.Relationship;
import com.github.jasminb.jsonapi.annotations.Type;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** The review statistics of a mod. */
@Getter
@Setter
@NoArgsConstructor
@Type("modReviewsSummary")
public class ModReviewsSummary extends ReviewsSummary {
  @Relationship("mod")
  private Mod mod;
}
