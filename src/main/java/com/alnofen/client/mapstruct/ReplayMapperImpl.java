/*
 * Converts played games and their player stats between API objects and client beans. Toward beans,
 * a game copies its own fields and delegates the host, map version, featured mod and reviews to
 * the other mappers. It then converts each stat and files it under its team. Toward the API, the
 * team groups are flattened back into one stats list. A stat's conversion maps its player, its
 * game and its rating journals in turn, always with the one context passed in.
 */
package com.alnofen.client.mapstruct;

import com.alnofen.client.api.dto.GamePlayerStatsWithResult;
import com.alnofen.client.domain.GamePlayerStatsBean;
import com.alnofen.client.domain.ReplayBean;
import com.alnofen.commons.api.dto.Game;
import com.alnofen.commons.api.dto.GamePlayerStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring component implementing ReplayMapper. Each target is registered in the context before its
 * children are mapped, so a stat's game is the replay bean it belongs to. The leaderboard mapper
 * is injected lazily, because it uses this mapper too.
 */
@Component
public class ReplayMapperImpl implements ReplayMapper {

    @Autowired
    private PlayerMapper playerMapper;

    @Autowired
    private ModMapper modMapper;

    @Autowired
    private MapMapper mapMapper;

    @Autowired
    private ReviewMapper reviewMapper;

    /**
     * The proxy resolves the real mapper on first use, inside the stats conversions, not when this
     * component is built.
     */
    @Lazy
    @Autowired
    private LeaderboardMapper leaderboardMapper;

    /**
     * The player stats are grouped by team (the team number as a String, in the API's order), both
     * as stats and as the players' logins.
     */
    @Override
    public ReplayBean map( Game dto, CycleAvoidingMappingContext context ) {
        // A game already converted in this run is returned as is, for example when it is reached
        // from one of its own stats.
        ReplayBean mappingTarget = (ReplayBean) context.getMappedInstance( dto );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( dto == null ) {
            return null;
        }

        ReplayBean replayBean = new ReplayBean();

        context.storeMappedInstance( dto, replayBean );

        // parseInt throws NumberFormatException on a non-numeric id.
        if ( dto.getId() != null ) {
            replayBean.setId( Integer.parseInt( dto.getId() ) );
        }
        replayBean.setCreateTime( dto.getCreateTime() );
        replayBean.setUpdateTime( dto.getUpdateTime() );
        replayBean.setTitle( dto.getName() );
        replayBean.setStartTime( dto.getStartTime() );
        replayBean.setEndTime( dto.getEndTime() );
        replayBean.setReplayTicks( dto.getReplayTicks() );
        // A null flag leaves the bean's own default in place.
        if ( dto.getReplayAvailable() != null ) {
            replayBean.setReplayAvailable( dto.getReplayAvailable() );
        }
        replayBean.setHost( playerMapper.map( dto.getHost(), context ) );
        replayBean.setMapVersion( mapMapper.map( dto.getMapVersion(), context ) );
        replayBean.setFeaturedMod( modMapper.map( dto.getFeaturedMod(), context ) );
        replayBean.setReviewsSummary( reviewMapper.map( dto.getReviewsSummary(), context ) );
        if ( dto.getReviews() != null ) {
            // Stream.toList gives an unmodifiable list. A null review list leaves the bean's
            // reviews unset.
            replayBean.setReviews( dto.getReviews().stream().map( review -> reviewMapper.mapReview( review, context ) ).toList() );
        }
        if ( dto.getPlayerStats() != null ) {
            // LinkedHashMap keeps teams in the order of their first stat. For example, teams 2, 3,
            // 2 give the keys "2" then "3", with the first and third stats under "2".
            java.util.Map<String, List<GamePlayerStatsBean>> teamPlayerStats = new LinkedHashMap<>();
            java.util.Map<String, List<String>> teams = new LinkedHashMap<>();
            for ( GamePlayerStats stats : dto.getPlayerStats() ) {
                GamePlayerStatsBean statsBean = map( stats, context );
                String team = String.valueOf( statsBean.getTeam() );
                teamPlayerStats.computeIfAbsent( team, ignored -> new ArrayList<>() ).add( statsBean );
                // A stat without a player still counts in teamPlayerStats but adds no login to
                // teams, so a team's two lists can differ in length.
                if ( statsBean.getPlayer() != null ) {
                    teams.computeIfAbsent( team, ignored -> new ArrayList<>() ).add( statsBean.getPlayer().getUsername() );
                }
            }
            // Both maps are set only when the API sent stats.
            replayBean.setTeamPlayerStats( teamPlayerStats );
            replayBean.setTeams( teams );
        }

        return replayBean;
    }

    @Override
    public Game map( ReplayBean bean, CycleAvoidingMappingContext context ) {
        Game mappingTarget = (Game) context.getMappedInstance( bean );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( bean == null ) {
            return null;
        }

        Game game = new Game();

        context.storeMappedInstance( bean, game );

        if ( bean.getId() != null ) {
            game.setId( String.valueOf( bean.getId() ) );
        }
        game.setCreateTime( bean.getCreateTime() );
        game.setUpdateTime( bean.getUpdateTime() );
        game.setName( bean.getTitle() );
        game.setStartTime( bean.getStartTime() );
        game.setEndTime( bean.getEndTime() );
        game.setReplayTicks( bean.getReplayTicks() );
        game.setReplayAvailable( bean.isReplayAvailable() );
        game.setHost( playerMapper.map( bean.getHost(), context ) );
        game.setMapVersion( mapMapper.map( bean.getMapVersion(), context ) );
        game.setFeaturedMod( modMapper.map( bean.getFeaturedMod(), context ) );
        List<GamePlayerStats> playerStats = new ArrayList<>();
        // Flattens the groups in map order, then in each team's list order. The teams map of
        // logins is not read.
        bean.getTeamPlayerStats().values().forEach( stats -> stats.forEach( statsBean -> playerStats.add( map( statsBean, context ) ) ) );
        game.setPlayerStats( playerStats );

        return game;
    }

    /** A missing team or colour leaves 0; the result is read when the API sends it. */
    @Override
    public GamePlayerStatsBean map( GamePlayerStats dto, CycleAvoidingMappingContext context ) {
        GamePlayerStatsBean mappingTarget = (GamePlayerStatsBean) context.getMappedInstance( dto );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( dto == null ) {
            return null;
        }

        GamePlayerStatsBean statsBean = new GamePlayerStatsBean();

        context.storeMappedInstance( dto, statsBean );

        // A non-numeric id throws NumberFormatException here as well.
        if ( dto.getId() != null ) {
            statsBean.setId( Integer.parseInt( dto.getId() ) );
        }
        statsBean.setCreateTime( dto.getCreateTime() );
        statsBean.setUpdateTime( dto.getUpdateTime() );
        if ( dto.getTeam() != null ) {
            statsBean.setTeam( dto.getTeam() );
        }
        if ( dto.getColor() != null ) {
            statsBean.setColor( dto.getColor() );
        }
        // The start spot follows the same rule as team and colour.
        if ( dto.getStartSpot() != null ) {
            statsBean.setStartSpot( dto.getStartSpot() );
        }
        statsBean.setFaction( dto.getFaction() );
        statsBean.setScore( dto.getScore() );
        // Only the WithResult subtype carries a result, so a plain GamePlayerStats leaves the
        // bean's result unset.
        if ( dto instanceof GamePlayerStatsWithResult withResult ) {
            statsBean.setResult( withResult.getResult() );
        }
        statsBean.setPlayer( playerMapper.map( dto.getPlayer(), context ) );
        // When this stat is mapped on its own, this converts its game, which converts all of that
        // game's stats; this stat is then found in the context and is not built twice.
        statsBean.setGame( map( dto.getGame(), context ) );
        // Rating journals go through the lazily injected mapper with the same context.
        statsBean.setLeaderboardRatingJournals( leaderboardMapper.mapDtoJournals( dto.getRatingChanges(), context ) );

        return statsBean;
    }

    @Override
    public GamePlayerStats map( GamePlayerStatsBean bean, CycleAvoidingMappingContext context ) {
        GamePlayerStats mappingTarget = (GamePlayerStats) context.getMappedInstance( bean );
        if ( mappingTarget != null ) {
            return mappingTarget;
        }

        if ( bean == null ) {
            return null;
        }

        // The target is always the WithResult subtype, so the bean's result has a field to land
        // in.
        GamePlayerStatsWithResult stats = new GamePlayerStatsWithResult();

        context.storeMappedInstance( bean, stats );

        if ( bean.getId() != null ) {
            stats.setId( String.valueOf( bean.getId() ) );
        }
        stats.setCreateTime( bean.getCreateTime() );
        stats.setUpdateTime( bean.getUpdateTime() );
        // The bean's numbers are copied as they are, without null checks.
        stats.setTeam( bean.getTeam() );
        stats.setColor( bean.getColor() );
        stats.setStartSpot( bean.getStartSpot() );
        stats.setFaction( bean.getFaction() );
        stats.setScore( bean.getScore() );
        stats.setResult( bean.getResult() );
        stats.setPlayer( playerMapper.map( bean.getPlayer(), context ) );
        // Coming from the game direction, the context already holds the Game being built, so the
        // stat links to that Game.
        stats.setGame( map( bean.getGame(), context ) );
        stats.setRatingChanges( leaderboardMapper.mapBeanJournals( bean.getLeaderboardRatingJournals(), context ) );

        return stats;
    }
}
