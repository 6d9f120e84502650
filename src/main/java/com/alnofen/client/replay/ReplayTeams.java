/*
 * Builds one JavaFX box per team of a replay and gives player counts and the average rating from
 * the same data. render prefers the per-player stats of an online game, where each player line can
 * carry the rating before the game and, when asked, its change. Only when those stats are null or
 * empty does it fall back to the plain map of team to player names. Both paths share teamBox for
 * the title, so titles look alike whether or not outcomes are known.
 */
package com.alnofen.client.replay;

import com.alnofen.client.domain.GamePlayerStatsBean;
import com.alnofen.client.domain.LeaderboardRatingJournalBean;
import com.alnofen.client.domain.ReplayBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.util.RatingUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/** Draws the teams of a replay (online: players with ratings; local: the names the file holds). */
final class ReplayTeams {

  private ReplayTeams() {
  }

  static List<Node> render(ReplayBean replay, I18n i18n, boolean showRatingChange) {
    List<Node> teams = new ArrayList<>();
    Map<String, List<GamePlayerStatsBean>> stats = replay.getTeamPlayerStats();
    if (stats != null && !stats.isEmpty()) {
      // Outcomes are resolved once for all teams before the loop, so each team's box can show its
      // result.
      Map<String, ReplayOutcome> outcomes = ReplayOutcome.resolve(stats);
      stats.forEach((team, players) -> {
        VBox box = teamBox(i18n, team, outcomes.get(team));
        players.forEach(player -> box.getChildren().add(new Label(playerText(player, showRatingChange))));
        teams.add(box);
      });
    } else if (replay.getTeams() != null) {
      replay.getTeams().forEach((team, players) -> {
        VBox box = teamBox(i18n, team, null);
        players.forEach(player -> box.getChildren().add(new Label(player)));
        teams.add(box);
      });
    }
    return teams;
  }

  private static VBox teamBox(I18n i18n, String team, ReplayOutcome outcome) {
    VBox box = new VBox(2);
    box.getStyleClass().add("replay-team");
    // A null team or team "1" gets the no-team title; other teams are shown one lower, so team "3"
    // is titled as team 2.
    String title = "1".equals(team) || team == null ? i18n.get("game.tooltip.teamTitleNoTeam")
        : i18n.get("game.tooltip.teamTitle", Integer.parseInt(team) - 1);
    if (outcome != null && outcome != ReplayOutcome.UNKNOWN) {
      // The outcome's enum name in lower case picks the translation key; UNKNOWN adds no suffix.
      title += " - " + i18n.get("replay.outcome." + outcome.name().toLowerCase());
    }
    Label label = new Label(title);
    label.getStyleClass().add("replay-team-title");
    box.getChildren().add(label);
    return box;
  }

  private static String playerText(GamePlayerStatsBean stats, boolean showRatingChange) {
    String name = stats.getPlayer() == null ? "?" : stats.getPlayer().getUsername();
    List<LeaderboardRatingJournalBean> journals = stats.getLeaderboardRatingJournals();
    // Players without a journal or without a rating before the game show only their name.
    if (journals.isEmpty() || journals.getFirst().getMeanBefore() == null) {
      return name;
    }
    LeaderboardRatingJournalBean journal = journals.getFirst();
    String text = "[" + RatingUtil.getRating(journal) + "] " + name;
    if (showRatingChange && journal.getMeanAfter() != null && journal.getDeviationAfter() != null) {
      // The change is the rating after minus the rating before; for 1200 before and 1185 after the
      // text ends with "(-15)", and a change of 0 or more gets a plus sign.
      int change = RatingUtil.getRating(journal.getMeanAfter(), journal.getDeviationAfter()) - RatingUtil.getRating(journal);
      text += " (" + (change >= 0 ? "+" : "") + change + ")";
    }
    return text;
  }

  /** The average rating before the game over all players with a rating. */
  static OptionalDouble averageRating(ReplayBean replay) {
    if (replay.getTeamPlayerStats() == null) {
      return OptionalDouble.empty();
    }
    // Unrated players are left out of the average rather than counted as zero; with no rated
    // player the result is empty.
    return replay.getTeamPlayerStats().values().stream().flatMap(List::stream)
        .map(GamePlayerStatsBean::getLeaderboardRatingJournals)
        .filter(journals -> !journals.isEmpty() && journals.getFirst().getMeanBefore() != null)
        .mapToInt(journals -> RatingUtil.getRating(journals.getFirst()))
        .average();
  }

  static int playerCount(ReplayBean replay) {
    if (replay.getTeamPlayerStats() != null && !replay.getTeamPlayerStats().isEmpty()) {
      return replay.getTeamPlayerStats().values().stream().mapToInt(List::size).sum();
    }
    // Counts from the stats when present, otherwise from the names map, and gives 0 when neither
    // exists.
    return replay.getTeams() == null ? 0 : replay.getTeams().values().stream().mapToInt(List::size).sum();
  }
}
