package com.alnofen.client.leaderboard;

import java.util.List;
import java.util.Map;

/**
 * One page of a ranking (by EXP, M&B EXP or a leaderboard's rating) as the API's ranking endpoint
 * sends it: the page (counted from 1), the number of pages and of ranked players, the instant
 * since which players count as recently active, and the entries.
 */
public record RankingsData(int page, int pages, int total, String cutoff, List<Entry> entries) {

  /** A ranked player with the ranking's value and the player's other ratings by leaderboard. */
  public record Entry(long rank, Player player, String avatarUrl, Double rating, Double exp, Double mnbExp,
                      Double mean, Double deviation, long totalGames, String lastRatedAt,
                      Map<String, Double> ratings) {
  }

  /** The player, with its id as the API writes it. */
  public record Player(String id, String login) {
  }
}
