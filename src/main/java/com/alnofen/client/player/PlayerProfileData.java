/*
 * Immutable records carrying a player's profile: the top-level record holds id, login, account
 * dates, game count, a rating summary and clan. Nested records model clan membership and drafts,
 * profile details and avatars, achievements, rating history, statistics, and a detailed report
 * built from game history. Dates and timestamps are kept as unparsed strings. The only behaviour
 * consists of convenience constructors that fill the trailing fields with null or false, Member's
 * toString, and the normalisation done by Report's compact constructor.
 */
package com.alnofen.client.player;

import java.util.List;

public record PlayerProfileData(int playerId, String login, String createdAt,
                                long totalGames, String lastGameAt, boolean ownProfile,
                                Performance performance,
                                Clan clan) {

    /**
     * The rating is a nullable Double while the game count is always set; history holds one point
     * per recorded game.
     */
    public record Performance(Double rating, int games, List<Point> history) {}

    public record Point(int gameId, String recordedAt, double score, double rating,
                        int gameNumber) {}

    /**
     * The leader and founder ids are nullable; canManage and canLeave are flags stored as given.
     */
    public record Clan(int id, String name, String tag, String description,
                       Integer leaderId, Integer founderId,
                       List<Member> members, boolean canManage, boolean canLeave) {}

    public record Member(int playerId, String login) {
        /**
         * Returning only the login means a Member shown by its string form displays as its login;
         * for example, Member(7, "abc") prints abc.
         */
        @Override
        public String toString() {
            return login;
        }
    }

    public record Draft(String name, String tag, String description) {}

    /**
     * The clan id is nullable, so a decision may carry no clan.
     */
    public record Decision(String status, Integer clanId) {}

    public record Avatar(int id, String url, String tooltip,
                         boolean selected, String expiresAt) {}

    public record MemberDetails(int playerId, String login,
                                String joinedAt, String registeredAt,
                                String avatarUrl) {}

    public record ClanDetails(int id, String createdAt,
                              String joinedAt, String founder,
                              String websiteUrl, boolean requiresInvitation,
                              List<MemberDetails> members) {}

    public record Details(String userAgent, List<Avatar> avatars,
                          ClanDetails clan, String clientVersion) {
        /**
         * The three-argument form leaves clientVersion null.
         */
        public Details(String userAgent, List<Avatar> avatars, ClanDetails clan) {
            this(userAgent, avatars, clan, null);
        }
    }

    /**
     * totalSteps, unlockersCount and unlockersPercent are boxed and may be null, unlike the
     * primitive currentSteps and experiencePoints.
     */
    public record Achievement(String id, String name, String description,
                              String state, int currentSteps, Integer totalSteps,
                              int experiencePoints, String revealedIconUrl,
                              String unlockedIconUrl, String updatedAt,
                              Long unlockersCount, Double unlockersPercent) {}

    public record RatingPoint(int gameId, String at, double rating,
                              double mean, double deviation, int gameNumber) {}

    /**
     * current, mean and deviation are nullable, and maximum is one point taken from the same kind
     * of data as points.
     */
    public record RatingHistory(String queue, long totalGames, Double current,
                                Double mean, Double deviation,
                                RatingPoint maximum,
                                List<RatingPoint> points) {}

    public record Statistics(long ratedGames, long ratedWins,
                             long recordedGames, long wins, long losses,
                             long draws, long unknownResults,
                             String lastRatedGameAt, List<Queue> queues,
                             List<Faction> factions, List<MapStats> maps,
                             Report report) {
        /**
         * The eleven-argument form leaves report null.
         */
        public Statistics(long ratedGames, long ratedWins,
                          long recordedGames, long wins, long losses,
                          long draws, long unknownResults,
                          String lastRatedGameAt, List<Queue> queues,
                          List<Faction> factions, List<MapStats> maps) {
            this(ratedGames, ratedWins, recordedGames, wins, losses, draws, unknownResults,
                    lastRatedGameAt, queues, factions, maps, null);
        }
    }

    public record Streak(int size, String first, String last) {}

    /**
     * One period's game counts and its summed rating change, keyed by the period string.
     */
    public record Period(String period, long games, long wins, long losses,
                         long draws, double ratingChange) {}

    public record ReportQueue(String queue, long games, long wins, long losses,
                              long draws, double ratingChange) {}

    /**
     * net, gained and lost are rating amounts recorded against one other player, for use as a
     * teammate or an opponent.
     */
    public record Relation(int playerId, String login, long games, long wins,
                           double net, double gained, double lost) {}

    public record MapTrend(String map, String folder, long games, long wins,
                           long losses, long draws, double ratingChange,
                           String lastPlayed, boolean generated) {
        /**
         * The seven-argument form sets lastPlayed to null and generated to false.
         */
        public MapTrend(String map, String folder, long games, long wins,
                        long losses, long draws, double ratingChange) {
            this(map, folder, games, wins, losses, draws, ratingChange, null, false);
        }
    }

    public record HistoryGame(int gameId, String startedAt, String endedAt,
                              String result, int faction, String queue,
                              String mapName, String mapFolder,
                              Double ratingChange, boolean generated) {}

    public record QueueMinutes(String queue, long minutes) {}

    public record ActivityMonth(String period, long games, long minutes,
                                List<QueueMinutes> queues) {}

    public record FactionTime(int faction, long games, long minutes) {}

    public record Milestone(long games, String reached) {}

    /**
     * weekMinutes is a plain list of minute totals, and complete is a flag stored as given.
     */
    public record Activity(long playedMinutes, List<ActivityMonth> months,
                           List<Long> weekMinutes, List<FactionTime> factions,
                           List<Milestone> milestones, boolean complete) {}

    public record Runback(int playerId, String login,
                          long earlyGames, long earlyWins, long lateGames, long lateWins) {}

    public record ReportFaction(int faction, long games, long wins,
                                long losses, long draws) {}

    /**
     * Most fields are lists of the nested records above; history, totalGames, fullHistory, maps
     * and allMaps may be adjusted by the compact constructor.
     */
    public record Report(long loadedGames, long rankedGames, long unrankedGames, long unknownResults,
                         long wins, long losses, long draws,
                         double averageMinutes, long recentWins, long recentDecided,
                         Streak maxWinStreak, Streak maxLossStreak,
                         int worstLossStreak, List<Period> months,
                         List<Period> bestMonths, List<Period> worstMonths,
                         List<Period> bestDays, List<Period> worstDays,
                         String recentFrom, String recentTo,
                         List<MapTrend> mapsGaining, List<MapTrend> mapsLosing,
                         List<Runback> runbacks, List<Relation> teammates,
                         List<Relation> opponents, List<ReportFaction> factions,
                         List<ReportQueue> queues, List<MapTrend> maps,
                         Activity activity, List<HistoryGame> history,
                         long totalGames, boolean fullHistory, List<MapTrend> allMaps) {
        /**
         * Parameters reassigned here are the values stored in the fields, because a compact
         * constructor assigns fields after its body.
         */
        public Report {
            // Without a known total, the loaded games are taken as the full history.
            history = history == null ? List.of() : history;
            // Example: totalGames 0 with loadedGames 120 stores totalGames 120 and fullHistory
            // true, whatever fullHistory was passed.
            if (totalGames == 0) {
                totalGames = loadedGames;
                fullHistory = true;
            }
            // A non-null allMaps replaces maps, so both fields then hold the same list; a null
            // allMaps keeps maps as passed.
            if (allMaps != null) maps = allMaps;
        }
    }

    public record Queue(int id, String technicalName, String nameKey, Double mean,
                        Double deviation, long games, long wins) {}

    public record Faction(int id, long games, long wins, long losses, long draws,
                          long unknownResults) {}

    public record MapStats(int id, String name, long games, long wins) {}

    public record Match(int gameId, String title, String startedAt, String endedAt, String result,
                        int faction, String queue, String mapName, String mapFolder,
                        Double ratingChange) {
        /**
         * The seven-argument form leaves mapName, mapFolder and ratingChange null.
         */
        public Match(int gameId, String title, String startedAt, String endedAt, String result,
                     int faction, String queue) {
            this(gameId, title, startedAt, endedAt, result, faction, queue,
                    null, null, null);
        }
    }

    /**
     * Holds one page of matches with the overall total, the page index and the page count.
     */
    public record MatchPage(List<Match> matches, long total, int page, int pages) {}
}
