/*
 * Converts review summaries and reviews with the same sequence the other mappers use: context
 * lookup, null check, create, store, then copy. Values from the API are copied only when present,
 * while the reverse direction copies the bean's values unchecked. Reviewers go through the player
 * mapper and mod versions through the mod mapper, both with the caller's context.
 */
package com.alnofen.client.mapstruct;

import com.alnofen.client.domain.ModVersionReviewBean;
import com.alnofen.client.domain.ReviewBean;
import com.alnofen.client.domain.ReviewsSummaryBean;
import com.alnofen.commons.api.dto.ModReviewsSummary;
import com.alnofen.commons.api.dto.ModVersionReview;
import com.alnofen.commons.api.dto.Review;
import com.alnofen.commons.api.dto.ReviewsSummary;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring component implementing ReviewMapper. The mod mapper is injected lazily, because it uses
 * this mapper too.
 */
@Component
public class ReviewMapperImpl implements ReviewMapper {

    @Autowired
    private PlayerMapper playerMapper;

    @Lazy
    @Autowired
    private ModMapper modMapper;

    /** Missing numbers keep the bean's zero defaults. */
    @Override
    public ReviewsSummaryBean map( ReviewsSummary dto, CycleAvoidingMappingContext context ) {
        ReviewsSummaryBean mappingTarget = (ReviewsSummaryBean) context.getMappedInstance( dto );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( dto == null ) {
            return null;
        }

        ReviewsSummaryBean reviewsSummaryBean = new ReviewsSummaryBean();

        context.storeMappedInstance( dto, reviewsSummaryBean );

        // A non-numeric id throws NumberFormatException.
        if ( dto.getId() != null ) {
            reviewsSummaryBean.setId( Integer.parseInt( dto.getId() ) );
        }
        reviewsSummaryBean.setCreateTime( dto.getCreateTime() );
        reviewsSummaryBean.setUpdateTime( dto.getUpdateTime() );
        if ( dto.getPositive() != null ) {
            reviewsSummaryBean.setPositive( dto.getPositive() );
        }
        if ( dto.getNegative() != null ) {
            reviewsSummaryBean.setNegative( dto.getNegative() );
        }
        if ( dto.getScore() != null ) {
            reviewsSummaryBean.setScore( dto.getScore() );
        }
        if ( dto.getAverageScore() != null ) {
            reviewsSummaryBean.setAverageScore( dto.getAverageScore() );
        }
        if ( dto.getReviews() != null ) {
            // This is the review count that the mod card shows as its number of reviews.
            reviewsSummaryBean.setReviews( dto.getReviews() );
        }
        if ( dto.getLowerBound() != null ) {
            reviewsSummaryBean.setLowerBound( dto.getLowerBound() );
        }

        return reviewsSummaryBean;
    }

    @Override
    public ModReviewsSummary map( ReviewsSummaryBean bean, CycleAvoidingMappingContext context ) {
        ModReviewsSummary mappingTarget = (ModReviewsSummary) context.getMappedInstance( bean );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( bean == null ) {
            return null;
        }

        // The result is always the mod form of summary, whatever source the bean was built from.
        ModReviewsSummary modReviewsSummary = new ModReviewsSummary();

        context.storeMappedInstance( bean, modReviewsSummary );

        if ( bean.getId() != null ) {
            modReviewsSummary.setId( String.valueOf( bean.getId() ) );
        }
        modReviewsSummary.setCreateTime( bean.getCreateTime() );
        modReviewsSummary.setUpdateTime( bean.getUpdateTime() );
        modReviewsSummary.setPositive( bean.getPositive() );
        modReviewsSummary.setNegative( bean.getNegative() );
        modReviewsSummary.setScore( bean.getScore() );
        modReviewsSummary.setAverageScore( bean.getAverageScore() );
        modReviewsSummary.setReviews( bean.getReviews() );
        modReviewsSummary.setLowerBound( bean.getLowerBound() );

        return modReviewsSummary;
    }

    @Override
    public ModVersionReviewBean map( ModVersionReview dto, CycleAvoidingMappingContext context ) {
        ModVersionReviewBean mappingTarget = (ModVersionReviewBean) context.getMappedInstance( dto );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( dto == null ) {
            return null;
        }

        ModVersionReviewBean modVersionReviewBean = new ModVersionReviewBean();

        // The bean is stored before the version is mapped, so a version whose reviews include this
        // one resolves to this bean.
        context.storeMappedInstance( dto, modVersionReviewBean );

        if ( dto.getId() != null ) {
            modVersionReviewBean.setId( Integer.parseInt( dto.getId() ) );
        }
        modVersionReviewBean.setCreateTime( dto.getCreateTime() );
        modVersionReviewBean.setUpdateTime( dto.getUpdateTime() );
        modVersionReviewBean.setText( dto.getText() );
        if ( dto.getScore() != null ) {
            modVersionReviewBean.setScore( dto.getScore() );
        }
        // A reviewer already met elsewhere in the run maps to the same player bean.
        modVersionReviewBean.setPlayer( playerMapper.map( dto.getPlayer(), context ) );
        // Reached from a version's review list, the context already holds that version's bean.
        modVersionReviewBean.setModVersion( modMapper.map( dto.getModVersion(), context ) );

        return modVersionReviewBean;
    }

    @Override
    public ModVersionReview map( ModVersionReviewBean bean, CycleAvoidingMappingContext context ) {
        ModVersionReview mappingTarget = (ModVersionReview) context.getMappedInstance( bean );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( bean == null ) {
            return null;
        }

        ModVersionReview modVersionReview = new ModVersionReview();

        context.storeMappedInstance( bean, modVersionReview );

        if ( bean.getId() != null ) {
            modVersionReview.setId( String.valueOf( bean.getId() ) );
        }
        modVersionReview.setCreateTime( bean.getCreateTime() );
        modVersionReview.setUpdateTime( bean.getUpdateTime() );
        modVersionReview.setText( bean.getText() );
        // The cast keeps only the low eight bits, so a score passes unchanged only within -128 to
        // 127; for example, 5 stays 5.
        modVersionReview.setScore( (byte) bean.getScore() );
        modVersionReview.setPlayer( playerMapper.map( bean.getPlayer(), context ) );
        // The lazy ModMapper proxy resolves on its first call here or in the dto direction.
        modVersionReview.setModVersion( modMapper.map( bean.getModVersion(), context ) );

        return modVersionReview;
    }

    @Override
    public ReviewBean mapReview( Review dto, CycleAvoidingMappingContext context ) {
        ReviewBean mappingTarget = (ReviewBean) context.getMappedInstance( dto );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( dto == null ) {
            return null;
        }

        ReviewBean reviewBean = new ReviewBean();

        context.storeMappedInstance( dto, reviewBean );

        if ( dto.getId() != null ) {
            reviewBean.setId( Integer.parseInt( dto.getId() ) );
        }
        reviewBean.setCreateTime( dto.getCreateTime() );
        reviewBean.setUpdateTime( dto.getUpdateTime() );
        reviewBean.setText( dto.getText() );
        if ( dto.getScore() != null ) {
            reviewBean.setScore( dto.getScore() );
        }
        // Only the author is linked; no reviewed item is set on a ReviewBean here.
        reviewBean.setPlayer( playerMapper.map( dto.getPlayer(), context ) );

        return reviewBean;
    }
}
