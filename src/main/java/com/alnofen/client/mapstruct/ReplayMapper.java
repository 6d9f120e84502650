/*
 * Declares the game and player-stat conversions in both directions. Each takes the shared context,
 * so a stat and the game it belongs to resolve to each other instead of recursing without end.
 */
package com.alnofen.client.mapstruct;

import com.alnofen.client.domain.GamePlayerStatsBean;
import com.alnofen.client.domain.ReplayBean;
import com.alnofen.commons.api.dto.Game;
import com.alnofen.commons.api.dto.GamePlayerStats;

import org.mapstruct.Context;
import org.mapstruct.Mapper;

/**
 * Maps the API's played games to replay beans and back, with their player stats. Players go through
 * PlayerMapper, map versions through MapMapper, the featured mod through ModMapper, rating journals
 * through LeaderboardMapper and review summaries through ReviewMapper.
 */
@Mapper(config = MapperConfiguration.class,
    uses = { PlayerMapper.class, MapMapper.class, ModMapper.class, LeaderboardMapper.class, ReviewMapper.class, UrlMapper.class })
public interface ReplayMapper {

  ReplayBean map(Game dto, @Context CycleAvoidingMappingContext context);

  Game map(ReplayBean bean, @Context CycleAvoidingMappingContext context);

  // Stats point back to their game and games list their stats, so both directions rely on the
  // context to stop the loop.
  GamePlayerStatsBean map(GamePlayerStats dto, @Context CycleAvoidingMappingContext context);

  GamePlayerStats map(GamePlayerStatsBean bean, @Context CycleAvoidingMappingContext context);
}
