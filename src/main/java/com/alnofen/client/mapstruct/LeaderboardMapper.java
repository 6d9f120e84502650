/*
 * Declares the MapStruct mappings between the leaderboard, rating-journal and league DTOs and
 * their beans, mostly as pairs with one method per direction. All but one pass a
 * CycleAvoidingMappingContext through the nested mappings, so objects reached twice in one run map
 * to one target. Besides the pairs, it has two list mappings for journals, a rating mapping from
 * the lobby's player stats and a two-source mapping for league entries.
 */
package com.alnofen.client.mapstruct;

import com.alnofen.client.domain.DivisionBean;
import com.alnofen.client.domain.LeaderboardBean;
import com.alnofen.client.domain.LeaderboardEntryBean;
import com.alnofen.client.domain.LeaderboardRatingBean;
import com.alnofen.client.domain.LeaderboardRatingJournalBean;
import com.alnofen.client.domain.LeagueBean;
import com.alnofen.client.domain.LeagueEntryBean;
import com.alnofen.client.domain.LeagueSeasonBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.domain.SubdivisionBean;
import com.alnofen.commons.api.dto.Leaderboard;
import com.alnofen.commons.api.dto.LeaderboardEntry;
import com.alnofen.commons.api.dto.LeaderboardRatingJournal;
import com.alnofen.commons.api.dto.League;
import com.alnofen.commons.api.dto.LeagueSeason;
import com.alnofen.commons.api.dto.LeagueSeasonDivision;
import com.alnofen.commons.api.dto.LeagueSeasonDivisionSubdivision;
import com.alnofen.commons.api.dto.LeagueSeasonScore;
import com.alnofen.commons.lobby.Player;

import java.util.List;

import org.mapstruct.Context;
import org.mapstruct.Mapper;

/**
 * Maps the leaderboard and league DTOs to beans and back. Players go through PlayerMapper, rating
 * journals' game stats through ReplayMapper and image URLs through UrlMapper.
 */
@Mapper(config = MapperConfiguration.class, uses = { PlayerMapper.class, ReplayMapper.class, UrlMapper.class })
public interface LeaderboardMapper {

  // One context instance should serve a whole mapping run and be passed to every nested call.
  LeaderboardBean map(Leaderboard dto, @Context CycleAvoidingMappingContext context);

  Leaderboard map(LeaderboardBean bean, @Context CycleAvoidingMappingContext context);

  LeaderboardEntryBean map(LeaderboardEntry dto, @Context CycleAvoidingMappingContext context);

  LeaderboardEntry map(LeaderboardEntryBean bean, @Context CycleAvoidingMappingContext context);

  LeaderboardRatingJournalBean map(LeaderboardRatingJournal dto, @Context CycleAvoidingMappingContext context);

  LeaderboardRatingJournal map(LeaderboardRatingJournalBean bean, @Context CycleAvoidingMappingContext context);

  // Given their own names because two overloads that both take a List would have the same erasure
  // and could not both be declared.
  List<LeaderboardRatingJournalBean> mapDtoJournals(List<LeaderboardRatingJournal> dtos, @Context CycleAvoidingMappingContext context);

  List<LeaderboardRatingJournal> mapBeanJournals(List<LeaderboardRatingJournalBean> beans, @Context CycleAvoidingMappingContext context);

  /** The lobby server's rating of one leaderboard. */
  LeaderboardRatingBean map(Player.LeaderboardStats dto);

  LeagueBean map(League dto, @Context CycleAvoidingMappingContext context);

  League map(LeagueBean bean, @Context CycleAvoidingMappingContext context);

  LeagueSeasonBean map(LeagueSeason dto, @Context CycleAvoidingMappingContext context);

  LeagueSeason map(LeagueSeasonBean bean, @Context CycleAvoidingMappingContext context);

  // League season divisions map to DivisionBean and their subdivisions to SubdivisionBean.
  DivisionBean map(LeagueSeasonDivision dto, @Context CycleAvoidingMappingContext context);

  LeagueSeasonDivision map(DivisionBean bean, @Context CycleAvoidingMappingContext context);

  SubdivisionBean map(LeagueSeasonDivisionSubdivision dto, @Context CycleAvoidingMappingContext context);

  LeagueSeasonDivisionSubdivision map(SubdivisionBean bean, @Context CycleAvoidingMappingContext context);

  /** A league entry from a season score and the player it belongs to. */
  LeagueEntryBean map(LeagueSeasonScore source, PlayerBean player, @Context CycleAvoidingMappingContext context);

  // Maps back from the entry bean alone, unlike the forward mapping, which needs the player passed
  // separately.
  LeagueSeasonScore map(LeagueEntryBean bean, @Context CycleAvoidingMappingContext context);
}
