/*
 * Computes displayed ratings as mean minus three deviations, truncated by the int cast, and rounds
 * them to the nearest hundred. Overloads take the raw values, a leaderboard rating, or the
 * before-game values of a journal entry.
 */
package com.alnofen.client.util;

import com.alnofen.client.domain.LeaderboardRatingBean;
import com.alnofen.client.domain.LeaderboardRatingJournalBean;
import com.alnofen.client.domain.PlayerBean;

/** The displayed rating: the mean less three deviations, as an integer. */
public final class RatingUtil {

  private RatingUtil() {
  }

  public static int getRating(double mean, double deviation) {
    // The cast truncates toward zero: a mean of 1500 and a deviation of 120.3 give 1139.1, shown
    // as 1139; -50.6 gives -50.
    return (int) (mean - 3 * deviation);
  }

  public static int getRating(LeaderboardRatingBean rating) {
    return getRating(rating.getMean(), rating.getDeviation());
  }

  /** The rating before the game of the journal entry. */
  public static int getRating(LeaderboardRatingJournalBean journal) {
    return getRating(journal.getMeanBefore(), journal.getDeviationBefore());
  }

  /** The player's rating on the leaderboard; 0 when the player has none there. */
  public static int getLeaderboardRating(PlayerBean player, String leaderboard) {
    LeaderboardRatingBean rating = player.getLeaderboardRatings().get(leaderboard);
    // A real rating of 0 and a missing leaderboard both give 0, so callers cannot tell them apart.
    return rating == null ? 0 : getRating(rating);
  }

  /** The leaderboard rating rounded to the nearest hundred. */
  public static int getRoundedLeaderboardRating(PlayerBean player, String leaderboard) {
    return roundRatingToNearestHundred(getLeaderboardRating(player, leaderboard));
  }

  public static int roundRatingToNearestHundred(int rating) {
    // Math.round rounds halves up: 1150 gives 1200, 1149 gives 1100, and -150 gives -100 because
    // -1.5 rounds to -1.
    return (int) (Math.round(rating / 100.0) * 100);
  }
}
