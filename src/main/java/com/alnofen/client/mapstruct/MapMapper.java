/*
 * Declares the MapStruct mappings between vault maps and map versions and their beans in both
 * directions. Each takes a cycle-avoiding context, since a map points to its latest version and a
 * version points back to its map.
 */
package com.alnofen.client.mapstruct;

import com.alnofen.client.domain.MapBean;
import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.commons.api.dto.Map;
import com.alnofen.commons.api.dto.MapVersion;

import org.mapstruct.Context;
import org.mapstruct.Mapper;

/**
 * Maps the vault's maps and map versions to beans and back. Authors go through PlayerMapper,
 * review summaries through ReviewMapper.
 */
@Mapper(config = MapperConfiguration.class, uses = { PlayerMapper.class, ReviewMapper.class })
public interface MapMapper {

  MapVersionBean map(MapVersion dto, @Context CycleAvoidingMappingContext context);

  MapVersion map(MapVersionBean bean, @Context CycleAvoidingMappingContext context);

  MapBean map(Map dto, @Context CycleAvoidingMappingContext context);

  Map map(MapBean bean, @Context CycleAvoidingMappingContext context);
}
