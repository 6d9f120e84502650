/*
 * Declares the avatar mappings that MapStruct implements. A cycle-avoiding context is passed so
 * that an avatar and its assignments, which refer back to it, share instances. PlayerMapper and
 * UrlMapper handle the nested players and URLs.
 */
package com.alnofen.client.mapstruct;

import com.alnofen.client.domain.AvatarBean;
import com.alnofen.commons.api.dto.Avatar;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

/**
 * Maps the API's avatars, with their assignments, to avatar beans and back. The tooltip is the
 * bean's description.
 */
@Mapper(config = MapperConfiguration.class, uses = { PlayerMapper.class, UrlMapper.class })
public interface AvatarMapper {

  @Mapping(target = "description", source = "tooltip")
  AvatarBean map(Avatar dto, @Context CycleAvoidingMappingContext context);

  @Mapping(target = "tooltip", source = "description")
  Avatar map(AvatarBean bean, @Context CycleAvoidingMappingContext context);
}
