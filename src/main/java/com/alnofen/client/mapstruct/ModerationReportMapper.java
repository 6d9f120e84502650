/*
 * Declares the mapping between an API moderation report and its client bean in both directions,
 * singly and as lists, each call carrying a CycleAvoidingMappingContext. The two properties whose
 * names differ only in casing are linked explicitly.
 */
package com.alnofen.client.mapstruct;

import com.alnofen.client.domain.ModerationReportBean;
import com.alnofen.commons.api.dto.ModerationReport;

import java.util.List;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

/**
 * The reporter, the moderators, the reported users and the game are converted through the listed
 * player and replay mappers.
 */
@Mapper(config = MapperConfiguration.class, uses = { PlayerMapper.class, ReplayMapper.class })
public interface ModerationReportMapper {

    @Mappings({
        @Mapping(target = "gameIncidentTimeCode", source = "gameIncidentTimecode"), // yes, different casing
        @Mapping(target = "moderatorPrivateNote", source = "moderatorPrivateNote"),
    })
    ModerationReportBean map( ModerationReport report, @Context CycleAvoidingMappingContext context );

    @Mappings({
        @Mapping(target = "gameIncidentTimecode", source = "gameIncidentTimeCode"), // yes, different casing
        @Mapping(target = "moderatorPrivateNote", source = "moderatorPrivateNote"),
    })
    ModerationReport map( ModerationReportBean report, @Context CycleAvoidingMappingContext context );
    
    List<ModerationReportBean> mapDtos( List<ModerationReport> reports, @Context CycleAvoidingMappingContext context );
    
    List<ModerationReport> mapBeans( List<ModerationReportBean> reports, @Context CycleAvoidingMappingContext context );
}
