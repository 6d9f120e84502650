/*
 * Turns a game's fields into the short strings the game views show: player counts, an average
 * rating, a rating limit range and the time since start. All methods are static and keep no state,
 * so callers recompute a text whenever a property they watch changes. averageRatingValue feeds
 * averageRating, and rating is its per-player step.
 */
package com.alnofen.client.game;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.LeaderboardRatingBean;
import com.alnofen.client.domain.PlayerBean;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;

/** The texts that the tiles, the table and the detail show for a game. */
final class GameTexts {

  private GameTexts() {
  }

  static String players(GameBean game) {
    return game.getNumActivePlayers() + "/" + game.getMaxPlayers();
  }

  static int averageRatingValue(GameBean game) {
    if (game.getTeams() == null) {
      return 0;
    }
    // A game without a leaderboard of its own is rated on the "global" one.
    String leaderboard = Objects.requireNonNullElse(game.getLeaderboard(), "global");
    List<Double> ratings = game.getTeams().values().stream()
        .flatMap(List::stream)
        .map(player -> rating(player, leaderboard))
        .toList();
    // Players with no rating for that leaderboard count as 0 and still pull the average down. No
    // players gives 0. The result is truncated, e.g. ratings 1500 and 1201 give 1350.
    return (int) ratings.stream().mapToDouble(Double::doubleValue).average().orElse(0);
  }

  static String averageRating(GameBean game) {
    return String.valueOf(averageRatingValue(game));
  }

  private static double rating(PlayerBean player, String leaderboard) {
    LeaderboardRatingBean rating = player.getLeaderboardRatings() == null ? null : player.getLeaderboardRatings().get(leaderboard);
    // The rating used is mean minus three deviations, e.g. mean 1800 and deviation 100 give 1500.
    return rating == null ? 0 : rating.getMean() - 3 * rating.getDeviation();
  }

  static String ratingRange(GameBean game) {
    Integer min = game.getRatingMin();
    Integer max = game.getRatingMax();
    if (min == null && max == null) {
      return "";
    }
    // An open side stays blank, e.g. only a minimum of 800 gives "800 - ".
    return (min == null ? "" : min) + " - " + (max == null ? "" : max);
  }

  static String lifetime(GameBean game) {
    OffsetDateTime startTime = game.getStartTime();
    if (startTime == null) {
      return "";
    }
    Duration duration = Duration.between(startTime, OffsetDateTime.now());
    // Hours are not wrapped at a day, so 26 hours 5 minutes reads "26:05".
    return String.format("%d:%02d", duration.toHours(), duration.toMinutesPart());
  }
}
