/*
 * Implements the avatar mappings in both directions, covering avatars, their assignments and the
 * players those point to. Every method first asks the shared context for an existing target,
 * returns null for a null source, and then registers its new target before filling fields. String
 * ids on the DTO side become integers on the bean side and back.
 */
package com.alnofen.client.mapstruct;

import com.alnofen.client.domain.AvatarAssignmentBean;
import com.alnofen.client.domain.AvatarBean;
import com.alnofen.commons.api.dto.Avatar;
import com.alnofen.commons.api.dto.AvatarAssignment;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component implementing AvatarMapper. The avatar is registered in the context before its
 * assignments are mapped, so each assignment's avatar is this same bean.
 */
@Component
public class AvatarMapperImpl implements AvatarMapper {

    @Autowired
    private PlayerMapper playerMapper;

    @Autowired
    private UrlMapper urlMapper;

    @Override
    public AvatarBean map( Avatar dto, CycleAvoidingMappingContext context ) {
        // A null source is never stored in the context, so it passes this lookup and ends at the
        // null check below.
        AvatarBean mappingTarget = (AvatarBean) context.getMappedInstance( dto );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( dto == null ) {
            return null;
        }

        AvatarBean avatarBean = new AvatarBean();

        // Without this early registration an assignment's avatar would start mapping this DTO
        // again and recurse without end.
        context.storeMappedInstance( dto, avatarBean );

        if ( dto.getId() != null ) {
            // Integer.parseInt needs a numeric id, e.g. "42" becomes 42; other text throws
            // NumberFormatException.
            avatarBean.setId( Integer.parseInt( dto.getId() ) );
        }
        avatarBean.setCreateTime( dto.getCreateTime() );
        avatarBean.setUpdateTime( dto.getUpdateTime() );
        avatarBean.setDescription( dto.getTooltip() );
        try {
            avatarBean.setUrl( urlMapper.map( dto.getUrl() ) );
        }
        catch ( MalformedURLException e ) {
            // A URL that cannot be mapped aborts the whole mapping with an unchecked exception.
            throw new RuntimeException( e );
        }
        avatarBean.setAssignments( assignmentListToBeanList( dto.getAssignments(), context ) );

        return avatarBean;
    }

    @Override
    public Avatar map( AvatarBean bean, CycleAvoidingMappingContext context ) {
        Avatar mappingTarget = (Avatar) context.getMappedInstance( bean );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( bean == null ) {
            return null;
        }

        Avatar avatar = new Avatar();

        context.storeMappedInstance( bean, avatar );

        if ( bean.getId() != null ) {
            avatar.setId( String.valueOf( bean.getId() ) );
        }
        avatar.setCreateTime( bean.getCreateTime() );
        avatar.setUpdateTime( bean.getUpdateTime() );
        avatar.setTooltip( bean.getDescription() );
        try {
            avatar.setUrl( urlMapper.map( bean.getUrl() ) );
        }
        catch ( MalformedURLException e ) {
            throw new RuntimeException( e );
        }
        // In this direction only the elements go through the context, not the list itself; null
        // assignments leave the DTO's list unset.
        if ( bean.getAssignments() != null ) {
            List<AvatarAssignment> assignments = new ArrayList<>( bean.getAssignments().size() );
            for ( AvatarAssignmentBean assignmentBean : bean.getAssignments() ) {
                assignments.add( map( assignmentBean, context ) );
            }
            avatar.setAssignments( assignments );
        }

        return avatar;
    }

    protected AvatarAssignmentBean map( AvatarAssignment dto, CycleAvoidingMappingContext context ) {
        AvatarAssignmentBean mappingTarget = (AvatarAssignmentBean) context.getMappedInstance( dto );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( dto == null ) {
            return null;
        }

        AvatarAssignmentBean assignmentBean = new AvatarAssignmentBean();

        context.storeMappedInstance( dto, assignmentBean );

        if ( dto.getId() != null ) {
            assignmentBean.setId( Integer.parseInt( dto.getId() ) );
        }
        assignmentBean.setCreateTime( dto.getCreateTime() );
        assignmentBean.setUpdateTime( dto.getUpdateTime() );
        // A missing selected flag counts as false.
        assignmentBean.setSelected( Boolean.TRUE.equals( dto.getSelected() ) );
        assignmentBean.setExpiresAt( dto.getExpiresAt() );
        // When this assignment came from its avatar's list, this finds the avatar bean the caller
        // registered and returns it.
        assignmentBean.setAvatar( map( dto.getAvatar(), context ) );
        // The same context goes to PlayerMapper, so players already met in this run are reused.
        assignmentBean.setPlayer( playerMapper.map( dto.getPlayer(), context ) );

        return assignmentBean;
    }

    protected AvatarAssignment map( AvatarAssignmentBean bean, CycleAvoidingMappingContext context ) {
        AvatarAssignment mappingTarget = (AvatarAssignment) context.getMappedInstance( bean );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( bean == null ) {
            return null;
        }

        AvatarAssignment assignment = new AvatarAssignment();

        context.storeMappedInstance( bean, assignment );

        if ( bean.getId() != null ) {
            assignment.setId( String.valueOf( bean.getId() ) );
        }
        assignment.setCreateTime( bean.getCreateTime() );
        assignment.setUpdateTime( bean.getUpdateTime() );
        // The bean's flag is written whether true or false.
        assignment.setSelected( bean.isSelected() );
        assignment.setExpiresAt( bean.getExpiresAt() );
        assignment.setAvatar( map( bean.getAvatar(), context ) );
        assignment.setPlayer( playerMapper.map( bean.getPlayer(), context ) );

        return assignment;
    }

    /** A null list maps to null; the new list is registered before it is filled. */
    protected List<AvatarAssignmentBean> assignmentListToBeanList( List<AvatarAssignment> list, CycleAvoidingMappingContext context ) {
        // The list is keyed by identity, so reaching the same DTO list twice in one run returns
        // the same bean list.
        List<AvatarAssignmentBean> mappingTarget = (List<AvatarAssignmentBean>) context.getMappedInstance( list );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( list == null ) {
            return null;
        }

        List<AvatarAssignmentBean> assignmentBeans = new ArrayList<>( list.size() );

        // Registered before the loop, so a nested reference to this list during filling gets the
        // list that is still being built.
        context.storeMappedInstance( list, assignmentBeans );

        for ( AvatarAssignment assignment : list ) {
            assignmentBeans.add( map( assignment, context ) );
        }

        return assignmentBeans;
    }
}
