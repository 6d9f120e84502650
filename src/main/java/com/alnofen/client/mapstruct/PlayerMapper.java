/*
 * Declares the player conversions in both directions, for single players and for lists, each
 * taking the shared context.
 */
package com.alnofen.client.mapstruct;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.commons.api.dto.Player;

import java.util.List;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

/** Maps the API's player accounts to player beans and back (the login is the bean's username). */
@Mapper(config = MapperConfiguration.class)
public interface PlayerMapper {

  /**
   * Only this field differs in name. All other fields are matched by name, and the shared
   * configuration ignores unmatched targets.
   */
  @Mapping(target = "username", source = "login")
  PlayerBean map(Player dto, @Context CycleAvoidingMappingContext context);

  @Mapping(target = "login", source = "username")
  Player map(PlayerBean bean, @Context CycleAvoidingMappingContext context);

  /**
   * List forms convert each element with the single-player method and the same context.
   */
  List<PlayerBean> mapDtos(List<Player> dtos, @Context CycleAvoidingMappingContext context);

  List<Player> mapBeans(List<PlayerBean> beans, @Context CycleAvoidingMappingContext context);
}
