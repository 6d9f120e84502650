/*
 * Implements ModerationReportMapper, converting between the API ModerationReport and
 * ModerationReportBean one report at a time or a list at a time. Every method checks the caller's
 * CycleAvoidingMappingContext for a result already built from the same source. Otherwise it
 * creates the target, registers it and then copies fields. People in a report go through the
 * injected PlayerMapper and the game through ReplayMapper, both with the same context, so a player
 * appearing in several reports of one list can be looked up in that shared context.
 */
package com.alnofen.client.mapstruct;

import com.alnofen.client.domain.ModerationReportBean;
import com.alnofen.commons.api.dto.ModerationReport;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModerationReportMapperImpl implements ModerationReportMapper {

    @Autowired
    private PlayerMapper playerMapper;

    @Autowired
    private ReplayMapper replayMapper;

    @Override
    public ModerationReportBean map( ModerationReport moderationReport, CycleAvoidingMappingContext context ) {
        // A non-null entry in the context for this report is returned at once; the lookup happens
        // even when the report is null.
        ModerationReportBean mappingTarget = (ModerationReportBean) context.getMappedInstance( moderationReport );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( moderationReport == null ) {
            return null;
        }

        com.alnofen.client.domain.ModerationReportBean moderationReportBean = new ModerationReportBean();

        // Registration comes before the nested player and replay mappings, so anything in them
        // that leads back to this report can find this bean in the context.
        context.storeMappedInstance( moderationReport, moderationReportBean );

        // The two timecode properties differ only in the casing of one letter and are copied
        // across explicitly.
        moderationReportBean.setGameIncidentTimeCode( moderationReport.getGameIncidentTimecode() );
        moderationReportBean.setModeratorPrivateNote( moderationReport.getModeratorPrivateNote() );
        if ( moderationReport.getId() != null ) {
            // The id is converted from text to a number: "7" becomes 7, non-numeric text throws
            // NumberFormatException, and a null id leaves the bean id unset.
            moderationReportBean.setId( Integer.parseInt( moderationReport.getId() ) );
        }
        moderationReportBean.setCreateTime( moderationReport.getCreateTime() );
        moderationReportBean.setUpdateTime( moderationReport.getUpdateTime() );
        moderationReportBean.setReportStatus( moderationReport.getReportStatus() );
        moderationReportBean.setReportDescription( moderationReport.getReportDescription() );
        moderationReportBean.setModeratorNotice( moderationReport.getModeratorNotice() );
        moderationReportBean.setLastModerator( playerMapper.map( moderationReport.getLastModerator(), context ) );
        moderationReportBean.setReporter( playerMapper.map( moderationReport.getReporter(), context ) );
        // The reported users form a list, so they go through the player list mapping rather than
        // the single-player one.
        moderationReportBean.setReportedUsers( playerMapper.mapDtos( moderationReport.getReportedUsers(), context ) );
        moderationReportBean.setGame( replayMapper.map( moderationReport.getGame(), context ) );

        return moderationReportBean;
    }

    /**
     * Converts a bean back to a DTO, with the same lookup and registration order.
     */
    @Override
    public ModerationReport map( ModerationReportBean moderationReportRemote, CycleAvoidingMappingContext context ) {
        ModerationReport mappingTarget = (ModerationReport) context.getMappedInstance( moderationReportRemote );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( moderationReportRemote == null ) {
            return null;
        }

        ModerationReport moderationReport = new ModerationReport();

        context.storeMappedInstance( moderationReportRemote, moderationReport );

        moderationReport.setGameIncidentTimecode( moderationReportRemote.getGameIncidentTimeCode() );
        moderationReport.setModeratorPrivateNote( moderationReportRemote.getModeratorPrivateNote() );
        if ( moderationReportRemote.getId() != null ) {
            // The number goes back to text, so 7 becomes "7".
            moderationReport.setId( String.valueOf( moderationReportRemote.getId() ) );
        }
        moderationReport.setCreateTime( moderationReportRemote.getCreateTime() );
        moderationReport.setUpdateTime( moderationReportRemote.getUpdateTime() );
        moderationReport.setReportDescription( moderationReportRemote.getReportDescription() );
        moderationReport.setReportStatus( moderationReportRemote.getReportStatus() );
        moderationReport.setModeratorNotice( moderationReportRemote.getModeratorNotice() );
        moderationReport.setReporter( playerMapper.map( moderationReportRemote.getReporter(), context ) );
        moderationReport.setGame( replayMapper.map( moderationReportRemote.getGame(), context ) );
        moderationReport.setLastModerator( playerMapper.map( moderationReportRemote.getLastModerator(), context ) );
        // The bean players go back through mapBeans, the counterpart of mapDtos.
        moderationReport.setReportedUsers( playerMapper.mapBeans( moderationReportRemote.getReportedUsers(), context ) );

        return moderationReport;
    }
    
    @Override
    public List<ModerationReportBean> mapDtos( List<ModerationReport> moderationReports, CycleAvoidingMappingContext context ) {
        // The list itself is looked up in the context, so the same list instance passed twice in
        // one context can yield the list built the first time.
        List<ModerationReportBean> mappingTarget = (List<ModerationReportBean>) context.getMappedInstance( moderationReports );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( moderationReports == null ) {
            return null;
        }

        List<ModerationReportBean> list = new ArrayList<>( moderationReports.size() );
        
        // The list is registered before its elements are mapped; each element then passes through
        // the single-report mapping with the same context, keeping the source order.
        context.storeMappedInstance( moderationReports, list );
        
        for ( ModerationReport moderationReport : moderationReports ) {
            list.add( map( moderationReport, context ) );
        }
        
        return list;
    }

    /**
     * Applies the same scheme to turn a list of beans into a list of DTOs.
     */
    @Override
    public List<ModerationReport> mapBeans( List<ModerationReportBean> moderationReportList, CycleAvoidingMappingContext context ) {
        List<ModerationReport> mappingTarget = (List<ModerationReport>) context.getMappedInstance( moderationReportList );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( moderationReportList == null ) {
            return null;
        }

        List<ModerationReport> list = new ArrayList<>( moderationReportList.size() );
        
        context.storeMappedInstance( moderationReportList, list );
        
        for ( ModerationReportBean moderationReportBean : moderationReportList ) {
            list.add( map( moderationReportBean, context ) );
        }
        
        return list;
    }
}
