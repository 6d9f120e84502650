/*
 * Wraps the game API for the leaderboard views. Collection queries go through the JSON:API
 * accessor with filters, includes and sorting, and each DTO is mapped into a client bean; every
 * query returns a CompletableFuture. Season scores come from one private query that also resolves
 * their players, using players this session already knows and asking the API only for the rest.
 * Ranking pages are plain JSON fetched by a hand-built path, and pictures go through the asset
 * service's cache.
 */
package com.alnofen.client.leaderboard;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.domain.LeaderboardBean;
import com.alnofen.client.domain.LeagueBean;
import com.alnofen.client.domain.LeagueEntryBean;
import com.alnofen.client.domain.LeagueSeasonBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.domain.SubdivisionBean;
import com.alnofen.client.mapstruct.CycleAvoidingMappingContext;
import com.alnofen.client.mapstruct.LeaderboardMapper;
import com.alnofen.client.mapstruct.PlayerMapper;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.remote.AssetService;
import com.alnofen.commons.api.dto.Leaderboard;
import com.alnofen.commons.api.dto.League;
import com.alnofen.commons.api.dto.LeagueSeason;
import com.alnofen.commons.api.dto.LeagueSeasonDivisionSubdivision;
import com.alnofen.commons.api.dto.LeagueSeasonScore;
import com.alnofen.commons.api.dto.Player;
import com.alnofen.commons.api.elide.ElideNavigator;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javafx.scene.image.Image;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * The leaderboards and leagues of the game's API: the rating boards, the leagues with their
 * seasons, divisions and players' season scores (JSON:API), the ranking pages (plain JSON), and
 * the pictures of avatars and divisions.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LeaderboardService {

  /**
   * Relations loaded along with each season score, split on the commas and added one by one; the
   * subdivision's division is needed to sort season entries.
   */
  private static final String SCORE_INCLUDES = "leagueSeason,leagueSeason.league,leagueSeason.leagueLeaderboard,"
      + "leagueSeasonDivisionSubdivision,leagueSeasonDivisionSubdivision.leagueSeasonDivision";

  private final GapApiAccessor gapApiAccessor;
  private final LeaderboardMapper leaderboardMapper;
  private final PlayerMapper playerMapper;
  private final PlayerService playerService;
  private final AssetService assetService;

  public CompletableFuture<List<LeaderboardBean>> getLeaderboards() {
    // Every leaderboard, unfiltered, each mapped with its own cycle-avoiding context.
    return gapApiAccessor.getMany(ElideNavigator.of(Leaderboard.class).collection())
        .map(dto -> leaderboardMapper.map(dto, new CycleAvoidingMappingContext()))
        .collectList().toFuture();
  }

  /** The leagues that are enabled. */
  public CompletableFuture<List<LeagueBean>> getLeagues() {
    return gapApiAccessor.getMany(ElideNavigator.of(League.class).collection()
            .setFilter(ElideNavigator.qBuilder().bool("enabled").isTrue()))
        .map(dto -> leaderboardMapper.map(dto, new CycleAvoidingMappingContext()))
        .collectList().toFuture();
  }

  /** The league's seasons, the latest first. */
  public CompletableFuture<List<LeagueSeasonBean>> getSeasons(LeagueBean league) {
    // Includes the league and its leaderboard; sorting on seasonNumber with false gives the latest
    // season first.
    return gapApiAccessor.getMany(ElideNavigator.of(LeagueSeason.class).collection()
            .addInclude("league").addInclude("leagueLeaderboard")
            .setFilter(ElideNavigator.qBuilder().intNum("league.id").eq(league.getId()))
            .addSortingRule("seasonNumber", false))
        .map(dto -> leaderboardMapper.map(dto, new CycleAvoidingMappingContext()))
        .collectList().toFuture();
  }

  /** The season's subdivisions, each with its division. */
  public CompletableFuture<List<SubdivisionBean>> getAllSubdivisions(LeagueSeasonBean season) {
    // Filters through the division to its season and includes the division itself.
    return gapApiAccessor.getMany(ElideNavigator.of(LeagueSeasonDivisionSubdivision.class).collection()
            .addInclude("leagueSeasonDivision")
            .setFilter(ElideNavigator.qBuilder().intNum("leagueSeasonDivision.leagueSeason.id").eq(season.getId())))
        .map(dto -> leaderboardMapper.map(dto, new CycleAvoidingMappingContext()))
        .collectList().toFuture();
  }

  /**
   * The placed players of the season, ranked by division, subdivision and score (highest first),
   * with their rank set.
   */
  public CompletableFuture<List<LeagueEntryBean>> getSeasonEntries(LeagueSeasonBean season) {
    return entries(ElideNavigator.qBuilder().intNum("leagueSeason.id").eq(season.getId())).thenApply(entries -> {
      // Entries missing a subdivision or a player are dropped. reversed() applies to the whole
      // comparator chain, so the highest division index comes first, then the highest subdivision
      // index, then the highest score.
      List<LeagueEntryBean> placed = new ArrayList<>(entries.stream()
          .filter(entry -> entry.getSubdivision() != null && entry.getPlayer() != null)
          .sorted(Comparator.comparingInt((LeagueEntryBean entry) -> entry.getSubdivision().getDivision().getIndex())
              .thenComparingInt(entry -> entry.getSubdivision().getIndex())
              .thenComparingInt(LeagueEntryBean::getScore).reversed())
          .toList());
      // Ranks run from 1 to n over the whole season, not per subdivision: with one entry in
      // division 2 and two in division 1 scoring 10 and 7, they get ranks 1, 2 and 3.
      for (int i = 0; i < placed.size(); i++) {
        placed.get(i).setRank(i + 1);
      }
      return placed;
    });
  }

  /** The player's entry in the season, or null when the player has none. */
  public CompletableFuture<LeagueEntryBean> getLeagueEntryForPlayer(PlayerBean player, LeagueSeasonBean season) {
    // Both conditions must hold; an empty result completes with null, and of several entries only
    // the first is taken.
    return entries(ElideNavigator.qBuilder().intNum("loginId").eq(player.getId())
        .and().intNum("leagueSeason.id").eq(season.getId()))
        .thenApply(entries -> entries.stream().findFirst().orElse(null));
  }

  /** The player's entries in the seasons that run now. */
  public CompletableFuture<List<LeagueEntryBean>> getActiveLeagueEntriesForPlayer(PlayerBean player) {
    // Read once, so all entries are judged against the same instant.
    OffsetDateTime now = OffsetDateTime.now();
    // A missing start counts as started and a missing end as still running; a season ending
    // exactly now is not active, while one starting now is.
    return entries(ElideNavigator.qBuilder().intNum("loginId").eq(player.getId())).thenApply(entries -> entries.stream()
        .filter(entry -> entry.getLeagueSeason() != null)
        .filter(entry -> entry.getLeagueSeason().getStartDate() == null || !entry.getLeagueSeason().getStartDate().isAfter(now))
        .filter(entry -> entry.getLeagueSeason().getEndDate() == null || entry.getLeagueSeason().getEndDate().isAfter(now))
        .toList());
  }

  /**
   * One page (counted from 1) of the ranking by the metric ("exp", "exp_mnb" or a leaderboard's
   * technical name), of the players whose name, or one of their former names if asked, contains
   * the search text.
   */
  public CompletableFuture<RankingsData> getRankingPage(String metric, int page, int size, String search,
                                                        boolean previousNames) {
    // The metric and the trimmed search are URL-encoded, and a null search becomes empty; page and
    // size are passed on unchecked.
    String path = "/leaderboards/" + encode(metric) + "/ranking?page=" + page + "&size=" + size
        + "&search=" + encode(search == null ? "" : search.trim()) + "&previousNames=" + previousNames;
    return gapApiAccessor.getJson(path, RankingsData.class).toFuture();
  }

  public Image loadRankingAvatar(String url) {
    return load(url);
  }

  /** The division's picture, or null when it has none. */
  public Image loadDivisionImage(URL url) {
    // A null URL gives null; unlike the avatar path, this does not catch failures of the asset
    // service.
    return url == null ? null : assetService.loadAndCacheImage(url);
  }

  private Image load(String url) {
    try {
      // Any failure, such as a malformed or relative URL, is logged and gives null.
      return assetService.loadAndCacheImage(URI.create(url).toURL());
    } catch (Exception e) {
      log.warn("Could not load the picture {}", url, e);
      return null;
    }
  }

  /** The season scores matching the filter, each with its player. */
  private CompletableFuture<List<LeagueEntryBean>> entries(
      com.github.rutledgepaulv.qbuilders.conditions.Condition<?> filter) {
    ElideNavigator<LeagueSeasonScore> navigator = ElideNavigator.of(LeagueSeasonScore.class).collection()
        .setFilter(filter);
    for (String include : SCORE_INCLUDES.split(",")) {
      navigator.addInclude(include);
    }
    // Player ids are deduplicated and nulls dropped before the lookup; a score whose player was
    // not found is mapped with null.
    return gapApiAccessor.getMany(navigator).collectList()
        .flatMap(scores -> players(scores.stream().map(LeagueSeasonScore::getLoginId).filter(Objects::nonNull)
            .distinct().toList()).map(players -> {
          // One mapping context is shared by all scores of this batch, while the other queries
          // create one per DTO.
          CycleAvoidingMappingContext context = new CycleAvoidingMappingContext();
          return scores.stream().map(score -> leaderboardMapper.map(score, players.get(score.getLoginId()), context))
              .toList();
        }))
        .toFuture();
  }

  /** The players of these ids: the ones this session knows, the others from the API. */
  private Mono<Map<Integer, PlayerBean>> players(List<Integer> ids) {
    Map<Integer, PlayerBean> found = new HashMap<>();
    // Known players are taken from the session first, so the API is asked only for the rest.
    ids.forEach(id -> playerService.getPlayerByIdIfKnown(id).ifPresent(player -> found.put(id, player)));
    List<Integer> missing = ids.stream().filter(id -> !found.containsKey(id)).toList();
    // When nothing is missing, including for an empty id list, no request is made.
    if (missing.isEmpty()) {
      return Mono.just(found);
    }
    // A single request with an id-in filter. Each returned player is added as it arrives, and
    // then() emits the filled map only after the whole result has been read; ids the API does not
    // return stay absent from the map.
    return gapApiAccessor.getMany(ElideNavigator.of(Player.class).collection()
            .setFilter(ElideNavigator.qBuilder().intNum("id").in(missing.toArray(Integer[]::new))))
        .map(dto -> playerMapper.map(dto, new CycleAvoidingMappingContext()))
        .doOnNext(player -> found.put(player.getId(), player))
        .then(Mono.just(found));
  }

  private static String encode(String value) {
    // URLEncoder writes form encoding with spaces as "+", and a literal plus is already %2B, so
    // the replace only turns spaces into %20: "a b+c" becomes "a%20b%2Bc".
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }
}
