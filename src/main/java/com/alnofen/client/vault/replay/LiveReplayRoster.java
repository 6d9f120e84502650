/*
 * Builds the team roster shown for a game's replay, merging the game's team-to-players map with
 * per-player statistics from the replay when one is given. teams() indexes the replay stats by
 * player id and uses them for each player's faction and, through their rating journals, for the
 * rating. It falls back to the team layout recorded in those stats when the game lists no teams.
 * The result is an immutable list of Team records with observers last, which count() and
 * Team.rating() then summarise.
 */
package com.alnofen.client.vault.replay;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.GamePlayerStatsBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.domain.ReplayBean;
import com.alnofen.client.util.RatingUtil;
import com.alnofen.commons.api.dto.Faction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.TreeMap;

final class LiveReplayRoster {
    record Player(PlayerBean account, Integer rating, Faction faction) {
    }

    record Team(int id, List<Player> players) {
        /**
         * A negative id marks the observer group, including players whose team key was null in the
         * game.
         */
        boolean observers() {
            return id < 0;
        }

        /**
         * Sums only the known ratings, e.g. 1200, null and 800 give 2000; empty only when no
         * player has a rating.
         */
        OptionalInt rating() {
            return players.stream().anyMatch(player -> player.rating() != null)
                    ? OptionalInt.of(players.stream().filter(player -> player.rating() != null)
                    .mapToInt(Player::rating).sum())
                    : OptionalInt.empty();
        }
    }

    static List<Team> teams(GameBean game, ReplayBean replay) {
        // Keyed by player id, so a player listed twice in the replay keeps the last stats entry
        // seen.
        var stats = new HashMap<Integer, GamePlayerStatsBean>();
        if (replay != null) {
            replay.getTeamPlayerStats().values().stream().flatMap(Collection::stream)
                    .filter(stat -> stat.getPlayer() != null)
                    .forEach(stat -> stats.put(stat.getPlayer().getId(), stat));
        }

        // Sorted by team id; null keys become -1 so they sort as observers.
        var source = new TreeMap<Integer, List<PlayerBean>>();
        game.getTeams().forEach((team, players) -> {
            if (players != null) source.put(team == null ? -1 : team, players);
        });
        // Only used when the game gave no team lists at all, rebuilding teams from each stat's
        // team number.
        if (source.isEmpty()) {
            stats.values().forEach(stat -> source.computeIfAbsent(stat.getTeam(), ignored -> new ArrayList<>())
                    .add(stat.getPlayer()));
        }

        var coop = "coop".equalsIgnoreCase(game.getFeaturedMod());
        var leaderboard = game.getLeaderboard() == null ? "global" : game.getLeaderboard();
        return source.entrySet().stream().filter(entry -> !entry.getValue().isEmpty())
                .map(entry -> new Team(entry.getKey(), entry.getValue().stream().filter(Objects::nonNull)
                        .map(player -> {
                            var info = stats.get(player.getId());
                            Integer rating = null;
                            // Coop games and observer teams never get a rating.
                            if (!coop && entry.getKey() >= 0) {
                                if (info != null) {
                                    // Takes the first journal with both before-values whose
                                    // leaderboard is unset or matches this game's, defaulting to
                                    // "global".
                                    rating = info.getLeaderboardRatingJournals().stream()
                                            .filter(journal -> journal.getMeanBefore() != null
                                                    && journal.getDeviationBefore() != null)
                                            .filter(journal -> journal.getLeaderboard() == null
                                                    || leaderboard.equals(journal.getLeaderboard().getTechnicalName()))
                                            .findFirst().map(RatingUtil::getRating).orElse(null);
                                }
                                // The player's current leaderboard rating is the fallback when the
                                // replay gives none.
                                if (rating == null && player.getLeaderboardRatings().containsKey(leaderboard)) {
                                    rating = RatingUtil.getLeaderboardRating(player, leaderboard);
                                }
                            }
                            return new Player(player, rating, info == null ? null : info.getFaction());
                        }).toList()))
                .sorted(Comparator.comparing(Team::observers).thenComparingInt(Team::id)).toList();
    }

    /**
     * Counts only players on non-observer teams.
     */
    static int count(List<Team> teams) {
        return teams.stream().filter(team -> !team.observers()).mapToInt(team -> team.players().size()).sum();
    }
}
