/*
 * Converts leaderboards, leaderboard entries, rating journals, leagues, seasons, divisions,
 * subdivisions and league scores between the API DTO types and the client's bean types, in both
 * directions. Nearly every method takes a shared CycleAvoidingMappingContext. It first asks the
 * context for a target already recorded for the same source and returns it if one exists.
 * Otherwise it records its own new target before it maps any nested objects. DTO ids are strings,
 * turned into ints with Integer.parseInt, and bean ids go back with String.valueOf. Player,
 * replay-statistics and URL conversions are handed to the three injected mappers.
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
import com.alnofen.commons.api.dto.LeagueLeaderboard;
import com.alnofen.commons.api.dto.LeagueSeason;
import com.alnofen.commons.api.dto.LeagueSeasonDivision;
import com.alnofen.commons.api.dto.LeagueSeasonDivisionSubdivision;
import com.alnofen.commons.api.dto.LeagueSeasonScore;
import com.alnofen.commons.lobby.Player;

import java.net.MalformedURLException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, with its three collaborators field-injected; an instance built
 * with new outside the container has null mappers and fails at the first player, replay or URL
 * conversion.
 */
@Component
public class LeaderboardMapperImpl implements LeaderboardMapper {

    /**
     * Used only for the gamePlayerStats of rating journals, in both directions, with the caller's
     * context passed through.
     */
    @Autowired
    private ReplayMapper replayMapper;

    /**
     * Used only for the player of a leaderboard entry, in both directions; league entries take
     * their PlayerBean from the caller instead.
     */
    @Autowired
    private PlayerMapper playerMapper;

    /**
     * Converts the three subdivision image URLs; its MalformedURLException is checked, which is
     * why each call below sits in its own try block.
     */
    @Autowired
    private UrlMapper urlMapper;

    @Override
    public LeaderboardBean map(Leaderboard dto, CycleAvoidingMappingContext context_) {
        // A hit here returns the bean built earlier in the same context, so repeated references to
        // one leaderboard DTO share a single bean.
        LeaderboardBean target_ = (LeaderboardBean) context_.getMappedInstance( dto );
        if ( target_ != null ) {
            return target_;
        }

        if ( dto == null ) {
            return null;
        }

        LeaderboardBean leaderboardBean = new LeaderboardBean();

        // Recorded before any field is copied, so a nested mapping that reaches this dto again
        // gets this bean rather than starting a second one.
        context_.storeMappedInstance( dto, leaderboardBean );

        if ( dto.getId() != null ) {
            // parseInt turns "42" into 42 but throws NumberFormatException for a non-numeric id
            // such as "abc", aborting the whole mapping; a null id simply skips the setter.
            leaderboardBean.setId( Integer.parseInt( dto.getId() ) );
        }
        leaderboardBean.setCreateTime( dto.getCreateTime() );
        leaderboardBean.setUpdateTime( dto.getUpdateTime() );
        leaderboardBean.setDescriptionKey( dto.getDescriptionKey() );
        leaderboardBean.setNameKey( dto.getNameKey() );
        leaderboardBean.setTechnicalName( dto.getTechnicalName() );

        return leaderboardBean;
    }

    @Override
    public Leaderboard map(LeaderboardBean bean, CycleAvoidingMappingContext context_) {
        Leaderboard target_ = (Leaderboard) context_.getMappedInstance( bean );
        if ( target_ != null ) {
            return target_;
        }

        if ( bean == null ) {
            return null;
        }

        Leaderboard leaderboard = new Leaderboard();

        context_.storeMappedInstance( bean, leaderboard );

        if ( bean.getId() != null ) {
            // String.valueOf turns 42 into "42"; a null bean id leaves the DTO's id unset rather
            // than producing the text "null".
            leaderboard.setId( String.valueOf( bean.getId() ) );
        }
        leaderboard.setCreateTime( bean.getCreateTime() );
        leaderboard.setUpdateTime( bean.getUpdateTime() );
        leaderboard.setTechnicalName( bean.getTechnicalName() );
        leaderboard.setNameKey( bean.getNameKey() );
        leaderboard.setDescriptionKey( bean.getDescriptionKey() );

        return leaderboard;
    }

    @Override
    public LeaderboardEntryBean map(LeaderboardEntry dto, CycleAvoidingMappingContext context_) {
        LeaderboardEntryBean target_ = (LeaderboardEntryBean) context_.getMappedInstance( dto );
        if ( target_ != null ) {
            return target_;
        }

        if ( dto == null ) {
            return null;
        }

        // Entry DTOs call the count totalGames while beans call it gamesPlayed; the two are mapped
        // onto each other in both directions.
        LeaderboardEntryBean leaderboardEntryBean = new LeaderboardEntryBean();

        context_.storeMappedInstance( dto, leaderboardEntryBean );

        // Null totals and null ratings are skipped, leaving whatever the bean holds by default, so
        // a missing value never reaches the bean's setter.
        if ( dto.getTotalGames() != null ) {
            leaderboardEntryBean.setGamesPlayed( dto.getTotalGames() );
        }
        if ( dto.getId() != null ) {
            leaderboardEntryBean.setId( Integer.parseInt( dto.getId() ) );
        }
        leaderboardEntryBean.setCreateTime( dto.getCreateTime() );
        leaderboardEntryBean.setUpdateTime( dto.getUpdateTime() );
        // The same context goes to the player mapper, so the player mapping shares this call's
        // record of already-mapped objects.
        leaderboardEntryBean.setPlayer( playerMapper.map( dto.getPlayer(), context_ ) );
        // Goes through the leaderboard overload above, so all entries of one leaderboard mapped in
        // one context point at one LeaderboardBean.
        leaderboardEntryBean.setLeaderboard( map( dto.getLeaderboard(), context_ ) );
        if ( dto.getRating() != null ) {
            leaderboardEntryBean.setRating( dto.getRating() );
        }

        return leaderboardEntryBean;
    }

    @Override
    public LeaderboardEntry map(LeaderboardEntryBean bean, CycleAvoidingMappingContext context_) {
        LeaderboardEntry target_ = (LeaderboardEntry) context_.getMappedInstance( bean );
        if ( target_ != null ) {
            return target_;
        }

        if ( bean == null ) {
            return null;
        }

        LeaderboardEntry leaderboardEntry = new LeaderboardEntry();

        context_.storeMappedInstance( bean, leaderboardEntry );

        // Copied without a null guard here, unlike the opposite direction, because the value comes
        // from the bean's getter as is.
        leaderboardEntry.setTotalGames( bean.getGamesPlayed() );
        if ( bean.getId() != null ) {
            leaderboardEntry.setId( String.valueOf( bean.getId() ) );
        }
        leaderboardEntry.setCreateTime( bean.getCreateTime() );
        leaderboardEntry.setUpdateTime( bean.getUpdateTime() );
        leaderboardEntry.setRating( bean.getRating() );
        // Player and leaderboard are mapped after the entry is recorded, so either one leading
        // back to this entry bean receives this DTO.
        leaderboardEntry.setPlayer( playerMapper.map( bean.getPlayer(), context_ ) );
        leaderboardEntry.setLeaderboard( map( bean.getLeaderboard(), context_ ) );

        return leaderboardEntry;
    }

    @Override
    public LeaderboardRatingJournalBean map(LeaderboardRatingJournal dto, CycleAvoidingMappingContext context_) {
        LeaderboardRatingJournalBean target_ = (LeaderboardRatingJournalBean) context_.getMappedInstance( dto );
        if ( target_ != null ) {
            return target_;
        }

        if ( dto == null ) {
            return null;
        }

        LeaderboardRatingJournalBean leaderboardRatingJournalBean = new LeaderboardRatingJournalBean();

        // Recorded before the nested stats and leaderboard are mapped, so a cycle through either
        // returns this same journal bean.
        context_.storeMappedInstance( dto, leaderboardRatingJournalBean );

        if ( dto.getId() != null ) {
            leaderboardRatingJournalBean.setId( Integer.parseInt( dto.getId() ) );
        }
        leaderboardRatingJournalBean.setCreateTime( dto.getCreateTime() );
        leaderboardRatingJournalBean.setUpdateTime( dto.getUpdateTime() );
        // Mean and deviation values, both before and after, are copied unchanged; no rating
        // arithmetic happens here.
        leaderboardRatingJournalBean.setMeanAfter( dto.getMeanAfter() );
        leaderboardRatingJournalBean.setDeviationAfter( dto.getDeviationAfter() );
        leaderboardRatingJournalBean.setMeanBefore( dto.getMeanBefore() );
        leaderboardRatingJournalBean.setDeviationBefore( dto.getDeviationBefore() );
        // The game-player statistics go to the replay mapper with the shared context, so they join
        // the same record of mapped objects.
        leaderboardRatingJournalBean.setGamePlayerStats( replayMapper.map( dto.getGamePlayerStats(), context_ ) );
        leaderboardRatingJournalBean.setLeaderboard( map( dto.getLeaderboard(), context_ ) );

        return leaderboardRatingJournalBean;
    }

    @Override
    public LeaderboardRatingJournal map(LeaderboardRatingJournalBean bean, CycleAvoidingMappingContext context_) {
        LeaderboardRatingJournal target_ = (LeaderboardRatingJournal) context_.getMappedInstance( bean );
        if ( target_ != null ) {
            return target_;
        }

        if ( bean == null ) {
            return null;
        }

        LeaderboardRatingJournal leaderboardRatingJournal = new LeaderboardRatingJournal();

        // Registration precedes the nested mappings, matching the dto-to-bean direction, so a loop
        // back to this bean resolves to this journal.
        context_.storeMappedInstance( bean, leaderboardRatingJournal );

        if ( bean.getId() != null ) {
            leaderboardRatingJournal.setId( String.valueOf( bean.getId() ) );
        }
        leaderboardRatingJournal.setCreateTime( bean.getCreateTime() );
        leaderboardRatingJournal.setUpdateTime( bean.getUpdateTime() );
        leaderboardRatingJournal.setMeanAfter( bean.getMeanAfter() );
        leaderboardRatingJournal.setDeviationAfter( bean.getDeviationAfter() );
        leaderboardRatingJournal.setMeanBefore( bean.getMeanBefore() );
        leaderboardRatingJournal.setDeviationBefore( bean.getDeviationBefore() );
        leaderboardRatingJournal.setGamePlayerStats( replayMapper.map( bean.getGamePlayerStats(), context_ ) );
        leaderboardRatingJournal.setLeaderboard( map( bean.getLeaderboard(), context_ ) );

        return leaderboardRatingJournal;
    }

    @Override
    public List<LeaderboardRatingJournalBean> mapDtoJournals(List<LeaderboardRatingJournal> dtos, CycleAvoidingMappingContext context_) {
        // The lookup is keyed on the list object itself, so passing the same list twice within one
        // context returns the very same result list.
        List<LeaderboardRatingJournalBean> target_ = (List<LeaderboardRatingJournalBean>) context_.getMappedInstance( dtos );
        if ( target_ != null ) {
            return target_;
        }

        if ( dtos == null ) {
            return null;
        }

        // Presized to the input, and each element is appended in order, so the result has the
        // input's size and order.
        List<LeaderboardRatingJournalBean> list_ = new ArrayList<LeaderboardRatingJournalBean>(dtos.size());

        // The list is recorded before its elements are mapped, so an element whose nested objects
        // lead back to this list receives this partly filled result.
        context_.storeMappedInstance( dtos, list_ );

        for ( LeaderboardRatingJournal leaderboardRatingJournal : dtos ) {
            // Each element goes through the single-journal overload, which returns null for a null
            // element when the context has nothing stored for it, keeping the element's position.
            list_.add( map( leaderboardRatingJournal, context_ ) );
        }

        return list_;
    }

    @Override
    public List<LeaderboardRatingJournal> mapBeanJournals(List<LeaderboardRatingJournalBean> beans, CycleAvoidingMappingContext context_) {
        List<LeaderboardRatingJournal> target_ = (List<LeaderboardRatingJournal>) context_.getMappedInstance( beans );
        if ( target_ != null ) {
            return target_;
        }

        if ( beans == null ) {
            return null;
        }

        // Same approach as the DTO list method in the reverse direction: presized, recorded first,
        // then filled one element at a time.
        List<LeaderboardRatingJournal> list_ = new ArrayList<LeaderboardRatingJournal>(beans.size());

        context_.storeMappedInstance( beans, list_ );

        for ( LeaderboardRatingJournalBean leaderboardRatingJournalBean : beans ) {
            list_.add( map( leaderboardRatingJournalBean, context_ ) );
        }

        return list_;
    }

    @Override
    public LeaderboardRatingBean map(Player.LeaderboardStats dto) {
        if ( dto == null ) {
            return null;
        }

        LeaderboardRatingBean leaderboardRatingBean = new LeaderboardRatingBean();

        // When the stats have no rating, the helpers below give 0.0 for both deviation and mean
        // instead of failing; the game count is copied directly.
        leaderboardRatingBean.setDeviation( dtoRatingDeviation( dto ) );
        leaderboardRatingBean.setMean( dtoRatingMean( dto ) );
        leaderboardRatingBean.setNumberOfGames( dto.getNumberOfGames() );

        return leaderboardRatingBean;
    }

    @Override
    public LeagueBean map(League dto, CycleAvoidingMappingContext context_) {
        LeagueBean target_ = (LeagueBean) context_.getMappedInstance( dto );
        if ( target_ != null ) {
            return target_;
        }

        if ( dto == null ) {
            return null;
        }

        LeagueBean leagueBean = new LeagueBean();

        // League DTOs have no nested objects, so recording here only serves later lookups of the
        // same league within this context.
        context_.storeMappedInstance( dto, leagueBean );

        if ( dto.getId() != null ) {
            leagueBean.setId( Integer.parseInt( dto.getId() ) );
        }
        leagueBean.setCreateTime( dto.getCreateTime() );
        leagueBean.setUpdateTime( dto.getUpdateTime() );
        leagueBean.setDescriptionKey( dto.getDescriptionKey() );
        leagueBean.setNameKey( dto.getNameKey() );
        leagueBean.setTechnicalName( dto.getTechnicalName() );
        // The DTO's isEnabled flag becomes the bean's enabled value.
        leagueBean.setEnabled( dto.isEnabled() );

        return leagueBean;
    }

    @Override
    public League map(LeagueBean bean, CycleAvoidingMappingContext context_) {
        League target_ = (League) context_.getMappedInstance( bean );
        if ( target_ != null ) {
            return target_;
        }

        if ( bean == null ) {
            return null;
        }

        // League needs technical name, enabled flag, name key and description key in its
        // constructor, so they are read into locals before the object exists.
        String technicalName = null;
        boolean enabled = false;
        String nameKey = null;
        String descriptionKey = null;

        technicalName = bean.getTechnicalName();
        enabled = bean.getEnabled();
        nameKey = bean.getNameKey();
        descriptionKey = bean.getDescriptionKey();

        League league = new League( technicalName, enabled, nameKey, descriptionKey );

        // Recorded only after construction, which is possible here because nothing nested is
        // mapped before this point.
        context_.storeMappedInstance( bean, league );

        // The id and timestamps are not constructor arguments, so they are set afterwards like in
        // the other mappers.
        if ( bean.getId() != null ) {
            league.setId( String.valueOf( bean.getId() ) );
        }
        league.setCreateTime( bean.getCreateTime() );
        league.setUpdateTime( bean.getUpdateTime() );

        return league;
    }

    @Override
    public LeagueSeasonBean map(LeagueSeason dto, CycleAvoidingMappingContext context_) {
        LeagueSeasonBean target_ = (LeagueSeasonBean) context_.getMappedInstance( dto );
        if ( target_ != null ) {
            return target_;
        }

        if ( dto == null ) {
            return null;
        }

        LeagueSeasonBean leagueSeasonBean = new LeagueSeasonBean();

        context_.storeMappedInstance( dto, leagueSeasonBean );

        // The season's league leaderboard takes the protected helper below, which copies only id,
        // timestamps and technical name into a LeaderboardBean.
        leagueSeasonBean.setLeaderboard( leagueLeaderboardToLeaderboardBean( dto.getLeagueLeaderboard(), context_ ) );
        if ( dto.getId() != null ) {
            leagueSeasonBean.setId( Integer.parseInt( dto.getId() ) );
        }
        leagueSeasonBean.setCreateTime( dto.getCreateTime() );
        leagueSeasonBean.setUpdateTime( dto.getUpdateTime() );
        // The league goes through the League overload, so seasons of one league mapped in one
        // context share one LeagueBean.
        leagueSeasonBean.setLeague( map( dto.getLeague(), context_ ) );
        leagueSeasonBean.setNameKey( dto.getNameKey() );
        // Season number and both placement-game counts are copied only when present, so a null
        // leaves the bean's default in place.
        if ( dto.getSeasonNumber() != null ) {
            leagueSeasonBean.setSeasonNumber( dto.getSeasonNumber() );
        }
        if ( dto.getPlacementGames() != null ) {
            leagueSeasonBean.setPlacementGames( dto.getPlacementGames() );
        }
        if ( dto.getPlacementGamesReturningPlayer() != null ) {
            leagueSeasonBean.setPlacementGamesReturningPlayer( dto.getPlacementGamesReturningPlayer() );
        }
        leagueSeasonBean.setStartDate( dto.getStartDate() );
        leagueSeasonBean.setEndDate( dto.getEndDate() );

        return leagueSeasonBean;
    }

    @Override
    public LeagueSeason map(LeagueSeasonBean bean, CycleAvoidingMappingContext context_) {
        LeagueSeason target_ = (LeagueSeason) context_.getMappedInstance( bean );
        if ( target_ != null ) {
            return target_;
        }

        if ( bean == null ) {
            return null;
        }

        // LeagueSeason takes all of these in its constructor, so they are gathered first,
        // including the nested leaderboard and league mappings.
        LeagueLeaderboard leagueLeaderboard = null;
        String nameKey = null;
        Integer seasonNumber = null;
        Integer placementGames = null;
        Integer placementGamesReturningPlayer = null;
        OffsetDateTime startDate = null;
        OffsetDateTime endDate = null;
        League league = null;

        // These nested mappings run before this bean is recorded, so a mapping reached from here
        // that leads back to this same bean finds no stored season for it.
        leagueLeaderboard = leaderboardBeanToLeagueLeaderboard( bean.getLeaderboard(), context_ );
        nameKey = bean.getNameKey();
        seasonNumber = bean.getSeasonNumber();
        placementGames = bean.getPlacementGames();
        placementGamesReturningPlayer = bean.getPlacementGamesReturningPlayer();
        startDate = bean.getStartDate();
        endDate = bean.getEndDate();
        league = map( bean.getLeague(), context_ );

        // Constructor argument order is name key, season number, both placement counts, start,
        // end, league, leaderboard; keep it in step with the LeagueSeason constructor.
        LeagueSeason leagueSeason = new LeagueSeason( nameKey, seasonNumber, placementGames, placementGamesReturningPlayer, startDate, endDate, league, leagueLeaderboard );

        // Recorded only now that the object exists; later lookups of this bean in the same context
        // return this season.
        context_.storeMappedInstance( bean, leagueSeason );

        if ( bean.getId() != null ) {
            leagueSeason.setId( String.valueOf( bean.getId() ) );
        }
        leagueSeason.setCreateTime( bean.getCreateTime() );
        leagueSeason.setUpdateTime( bean.getUpdateTime() );

        return leagueSeason;
    }

    @Override
    public DivisionBean map(LeagueSeasonDivision dto, CycleAvoidingMappingContext context_) {
        DivisionBean target_ = (DivisionBean) context_.getMappedInstance( dto );
        if ( target_ != null ) {
            return target_;
        }

        if ( dto == null ) {
            return null;
        }

        DivisionBean divisionBean = new DivisionBean();

        context_.storeMappedInstance( dto, divisionBean );

        // The DTO names the position divisionIndex and the bean names it index; a null index is
        // skipped.
        if ( dto.getDivisionIndex() != null ) {
            divisionBean.setIndex( dto.getDivisionIndex() );
        }
        if ( dto.getId() != null ) {
            divisionBean.setId( Integer.parseInt( dto.getId() ) );
        }
        divisionBean.setCreateTime( dto.getCreateTime() );
        divisionBean.setUpdateTime( dto.getUpdateTime() );
        // Mapped after this division is recorded, so a season mapping that comes back to this
        // division gets this bean.
        divisionBean.setLeagueSeason( map( dto.getLeagueSeason(), context_ ) );
        divisionBean.setNameKey( dto.getNameKey() );
        divisionBean.setDescriptionKey( dto.getDescriptionKey() );

        return divisionBean;
    }

    @Override
    public LeagueSeasonDivision map(DivisionBean bean, CycleAvoidingMappingContext context_) {
        LeagueSeasonDivision target_ = (LeagueSeasonDivision) context_.getMappedInstance( bean );
        if ( target_ != null ) {
            return target_;
        }

        if ( bean == null ) {
            return null;
        }

        LeagueSeasonDivision leagueSeasonDivision = new LeagueSeasonDivision();

        context_.storeMappedInstance( bean, leagueSeasonDivision );

        // Copied without a null check in this direction, straight from the bean's getter.
        leagueSeasonDivision.setDivisionIndex( bean.getIndex() );
        if ( bean.getId() != null ) {
            leagueSeasonDivision.setId( String.valueOf( bean.getId() ) );
        }
        leagueSeasonDivision.setCreateTime( bean.getCreateTime() );
        leagueSeasonDivision.setUpdateTime( bean.getUpdateTime() );
        leagueSeasonDivision.setDescriptionKey( bean.getDescriptionKey() );
        leagueSeasonDivision.setNameKey( bean.getNameKey() );
        // The season goes through the LeagueSeasonBean overload, which collects its nested objects
        // before recording itself.
        leagueSeasonDivision.setLeagueSeason( map( bean.getLeagueSeason(), context_ ) );

        return leagueSeasonDivision;
    }

    @Override
    public SubdivisionBean map(LeagueSeasonDivisionSubdivision dto, CycleAvoidingMappingContext context_) {
        SubdivisionBean target_ = (SubdivisionBean) context_.getMappedInstance( dto );
        if ( target_ != null ) {
            return target_;
        }

        if ( dto == null ) {
            return null;
        }

        SubdivisionBean subdivisionBean = new SubdivisionBean();

        context_.storeMappedInstance( dto, subdivisionBean );

        // subdivisionIndex becomes the bean's index, and the parent division is mapped straight
        // away through the division overload and the shared context.
        if ( dto.getSubdivisionIndex() != null ) {
            subdivisionBean.setIndex( dto.getSubdivisionIndex() );
        }
        subdivisionBean.setDivision( map( dto.getLeagueSeasonDivision(), context_ ) );
        if ( dto.getId() != null ) {
            subdivisionBean.setId( Integer.parseInt( dto.getId() ) );
        }
        subdivisionBean.setCreateTime( dto.getCreateTime() );
        subdivisionBean.setUpdateTime( dto.getUpdateTime() );
        subdivisionBean.setNameKey( dto.getNameKey() );
        subdivisionBean.setDescriptionKey( dto.getDescriptionKey() );
        // Highest score and the rating bounds are copied only when present, leaving bean defaults
        // for nulls.
        if ( dto.getHighestScore() != null ) {
            subdivisionBean.setHighestScore( dto.getHighestScore() );
        }
        if ( dto.getMaxRating() != null ) {
            subdivisionBean.setMaxRating( dto.getMaxRating() );
        }
        if ( dto.getMinRating() != null ) {
            subdivisionBean.setMinRating( dto.getMinRating() );
        }
        // Each checked MalformedURLException is wrapped in a RuntimeException, so one bad URL
        // aborts the mapping; full, medium and small are done in that order, and a failure stops
        // the rest.
        try {
            subdivisionBean.setImageUrl( urlMapper.map( dto.getImageUrl() ) );
        }
        catch ( MalformedURLException e ) {
            // By this point the bean is already recorded in the context, so after a failure the
            // context still holds this partly filled bean.
            throw new RuntimeException( e );
        }
        try {
            subdivisionBean.setMediumImageUrl( urlMapper.map( dto.getMediumImageUrl() ) );
        }
        catch ( MalformedURLException e ) {
            throw new RuntimeException( e );
        }
        try {
            subdivisionBean.setSmallImageUrl( urlMapper.map( dto.getSmallImageUrl() ) );
        }
        catch ( MalformedURLException e ) {
            throw new RuntimeException( e );
        }

        return subdivisionBean;
    }

    @Override
    public LeagueSeasonDivisionSubdivision map(SubdivisionBean bean, CycleAvoidingMappingContext context_) {
        LeagueSeasonDivisionSubdivision target_ = (LeagueSeasonDivisionSubdivision) context_.getMappedInstance( bean );
        if ( target_ != null ) {
            return target_;
        }

        if ( bean == null ) {
            return null;
        }

        LeagueSeasonDivisionSubdivision leagueSeasonDivisionSubdivision = new LeagueSeasonDivisionSubdivision();

        context_.storeMappedInstance( bean, leagueSeasonDivisionSubdivision );

        // index becomes subdivisionIndex, and the division is mapped through the DivisionBean
        // overload with the same context.
        leagueSeasonDivisionSubdivision.setSubdivisionIndex( bean.getIndex() );
        leagueSeasonDivisionSubdivision.setLeagueSeasonDivision( map( bean.getDivision(), context_ ) );
        if ( bean.getId() != null ) {
            leagueSeasonDivisionSubdivision.setId( String.valueOf( bean.getId() ) );
        }
        leagueSeasonDivisionSubdivision.setCreateTime( bean.getCreateTime() );
        leagueSeasonDivisionSubdivision.setUpdateTime( bean.getUpdateTime() );
        leagueSeasonDivisionSubdivision.setNameKey( bean.getNameKey() );
        leagueSeasonDivisionSubdivision.setDescriptionKey( bean.getDescriptionKey() );
        // Highest score and rating bounds are copied as is in this direction, with no null guards.
        leagueSeasonDivisionSubdivision.setHighestScore( bean.getHighestScore() );
        leagueSeasonDivisionSubdivision.setMaxRating( bean.getMaxRating() );
        leagueSeasonDivisionSubdivision.setMinRating( bean.getMinRating() );
        // URL failures are wrapped the same way as in the DTO-to-bean direction, in the same full,
        // medium, small order.
        try {
            leagueSeasonDivisionSubdivision.setImageUrl( urlMapper.map( bean.getImageUrl() ) );
        }
        catch ( MalformedURLException e ) {
            throw new RuntimeException( e );
        }
        try {
            leagueSeasonDivisionSubdivision.setMediumImageUrl( urlMapper.map( bean.getMediumImageUrl() ) );
        }
        catch ( MalformedURLException e ) {
            throw new RuntimeException( e );
        }
        try {
            leagueSeasonDivisionSubdivision.setSmallImageUrl( urlMapper.map( bean.getSmallImageUrl() ) );
        }
        catch ( MalformedURLException e ) {
            throw new RuntimeException( e );
        }

        return leagueSeasonDivisionSubdivision;
    }

    @Override
    public LeagueEntryBean map(LeagueSeasonScore source, PlayerBean player, CycleAvoidingMappingContext context_) {
        // The lookup uses only the score, so a second call in one context with the same score but
        // a different player returns the first bean, still holding the first player.
        LeagueEntryBean target_ = (LeagueEntryBean) context_.getMappedInstance( source );
        if ( target_ != null ) {
            return target_;
        }

        // Returns null only when both inputs are null; a null score with a player still yields a
        // bean that carries only that player.
        if ( source == null && player == null ) {
            return null;
        }

        LeagueEntryBean leagueEntryBean = new LeagueEntryBean();

        // Recorded under the score before any nested subdivision or season is mapped.
        context_.storeMappedInstance( source, leagueEntryBean );

        if ( source != null ) {
            if ( source.getGameCount() != null ) {
                // gameCount becomes gamesPlayed; null count and null score are skipped.
                leagueEntryBean.setGamesPlayed( source.getGameCount() );
            }
            // The subdivision goes through its own overload, which in turn maps its division and
            // that division's season through the shared context.
            leagueEntryBean.setSubdivision( map( source.getLeagueSeasonDivisionSubdivision(), context_ ) );
            if ( source.getId() != null ) {
                leagueEntryBean.setId( Integer.parseInt( source.getId() ) );
            }
            leagueEntryBean.setCreateTime( source.getCreateTime() );
            leagueEntryBean.setUpdateTime( source.getUpdateTime() );
            if ( source.getScore() != null ) {
                leagueEntryBean.setScore( source.getScore() );
            }
            leagueEntryBean.setReturningPlayer( source.isReturningPlayer() );
            leagueEntryBean.setLeagueSeason( map( source.getLeagueSeason(), context_ ) );
        }
        // The player is attached as given, not mapped, and is set whether or not a score was
        // supplied.
        leagueEntryBean.setPlayer( player );

        return leagueEntryBean;
    }

    @Override
    public LeagueSeasonScore map(LeagueEntryBean bean, CycleAvoidingMappingContext context_) {
        LeagueSeasonScore target_ = (LeagueSeasonScore) context_.getMappedInstance( bean );
        if ( target_ != null ) {
            return target_;
        }

        if ( bean == null ) {
            return null;
        }

        LeagueSeasonScore leagueSeasonScore = new LeagueSeasonScore();

        context_.storeMappedInstance( bean, leagueSeasonScore );

        // Only the player's id is carried over, as the login id; it is null when the entry, its
        // player or the player's id is missing.
        leagueSeasonScore.setLoginId( beanPlayerId( bean ) );
        leagueSeasonScore.setGameCount( bean.getGamesPlayed() );
        leagueSeasonScore.setLeagueSeasonDivisionSubdivision( map( bean.getSubdivision(), context_ ) );
        if ( bean.getId() != null ) {
            leagueSeasonScore.setId( String.valueOf( bean.getId() ) );
        }
        leagueSeasonScore.setCreateTime( bean.getCreateTime() );
        leagueSeasonScore.setUpdateTime( bean.getUpdateTime() );
        // Score and the returning-player flag are copied without checks, and the season is mapped
        // through the shared context.
        leagueSeasonScore.setScore( bean.getScore() );
        leagueSeasonScore.setReturningPlayer( bean.getReturningPlayer() );
        leagueSeasonScore.setLeagueSeason( map( bean.getLeagueSeason(), context_ ) );

        return leagueSeasonScore;
    }

    /**
     * Returns 0.0 when either the stats or their rating is null, otherwise the rating's deviation;
     * for example stats with no rating give 0.0.
     */
    private float dtoRatingDeviation(Player.LeaderboardStats leaderboardStats) {
        if ( leaderboardStats == null ) {
            return 0.0F;
        }
        com.alnofen.commons.lobby.Player.LeaderboardStats.LeaderboardRating rating = leaderboardStats.getRating();
        if ( rating == null ) {
            return 0.0F;
        }
        return rating.getDeviation();
    }

    /**
     * Same null handling as the deviation helper, returning the rating's mean or 0.0.
     */
    private float dtoRatingMean(Player.LeaderboardStats leaderboardStats) {
        if ( leaderboardStats == null ) {
            return 0.0F;
        }
        com.alnofen.commons.lobby.Player.LeaderboardStats.LeaderboardRating rating = leaderboardStats.getRating();
        if ( rating == null ) {
            return 0.0F;
        }
        return rating.getMean();
    }

    /**
     * Copies only id, timestamps and technical name; a LeaderboardBean built here has no name or
     * description key set.
     */
    protected LeaderboardBean leagueLeaderboardToLeaderboardBean(LeagueLeaderboard leagueLeaderboard, CycleAvoidingMappingContext context_) {
        LeaderboardBean target_ = (LeaderboardBean) context_.getMappedInstance( leagueLeaderboard );
        if ( target_ != null ) {
            return target_;
        }

        if ( leagueLeaderboard == null ) {
            return null;
        }

        LeaderboardBean leaderboardBean = new LeaderboardBean();

        // Recorded in the same context as full leaderboards, so a league leaderboard and a plain
        // leaderboard lookup share one record of mapped instances.
        context_.storeMappedInstance( leagueLeaderboard, leaderboardBean );

        if ( leagueLeaderboard.getId() != null ) {
            leaderboardBean.setId( Integer.parseInt( leagueLeaderboard.getId() ) );
        }
        leaderboardBean.setCreateTime( leagueLeaderboard.getCreateTime() );
        leaderboardBean.setUpdateTime( leagueLeaderboard.getUpdateTime() );
        leaderboardBean.setTechnicalName( leagueLeaderboard.getTechnicalName() );

        return leaderboardBean;
    }

    /**
     * Mirror of the helper above, copying id, timestamps and technical name into a
     * LeagueLeaderboard and nothing else.
     */
    protected LeagueLeaderboard leaderboardBeanToLeagueLeaderboard(LeaderboardBean leaderboardBean, CycleAvoidingMappingContext context_) {
        LeagueLeaderboard target_ = (LeagueLeaderboard) context_.getMappedInstance( leaderboardBean );
        if ( target_ != null ) {
            return target_;
        }

        if ( leaderboardBean == null ) {
            return null;
        }

        LeagueLeaderboard leagueLeaderboard = new LeagueLeaderboard();

        context_.storeMappedInstance( leaderboardBean, leagueLeaderboard );

        if ( leaderboardBean.getId() != null ) {
            leagueLeaderboard.setId( String.valueOf( leaderboardBean.getId() ) );
        }
        leagueLeaderboard.setCreateTime( leaderboardBean.getCreateTime() );
        leagueLeaderboard.setUpdateTime( leaderboardBean.getUpdateTime() );
        leagueLeaderboard.setTechnicalName( leaderboardBean.getTechnicalName() );

        return leagueLeaderboard;
    }

    /**
     * Walks entry, player and id one step at a time and returns null at the first missing link, so
     * a missing player never throws.
     */
    private Integer beanPlayerId(LeagueEntryBean leagueEntryBean) {
        if ( leagueEntryBean == null ) {
            return null;
        }
        PlayerBean player = leagueEntryBean.getPlayer();
        if ( player == null ) {
            return null;
        }
        Integer id = player.getId();
        if ( id == null ) {
            return null;
        }
        return id;
    }
}
