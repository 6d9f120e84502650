/*
 * Declares conversions for review summaries, mod version reviews and plain reviews. Summaries come
 * in as the general ReviewsSummary but always go back out as ModReviewsSummary. Mod version
 * reviews link to their version through ModMapper, while plain reviews carry only their author.
 */
package com.alnofen.client.mapstruct;

import com.alnofen.client.domain.ModVersionReviewBean;
import com.alnofen.client.domain.ReviewBean;
import com.alnofen.client.domain.ReviewsSummaryBean;
import com.alnofen.commons.api.dto.ModReviewsSummary;
import com.alnofen.commons.api.dto.ModVersionReview;
import com.alnofen.commons.api.dto.Review;
import com.alnofen.commons.api.dto.ReviewsSummary;

import org.mapstruct.Context;
import org.mapstruct.Mapper;

/** Maps reviews and review summaries; reviewers go through PlayerMapper. */
@Mapper(config = MapperConfiguration.class, uses = { PlayerMapper.class, ModMapper.class })
public interface ReviewMapper {

  /** The summary of a map, mod or replay. */
  ReviewsSummaryBean map(ReviewsSummary dto, @Context CycleAvoidingMappingContext context);

  // Whatever the summary belonged to, the reverse direction produces the mod form.
  ModReviewsSummary map(ReviewsSummaryBean bean, @Context CycleAvoidingMappingContext context);

  // A mod version review links to its version, so it takes the context in order to stop at a
  // version that is already being mapped.
  ModVersionReviewBean map(ModVersionReview dto, @Context CycleAvoidingMappingContext context);

  ModVersionReview map(ModVersionReviewBean bean, @Context CycleAvoidingMappingContext context);

  /** A review of a map version or a game as a plain review bean. */
  ReviewBean mapReview(Review dto, @Context CycleAvoidingMappingContext context);
}
