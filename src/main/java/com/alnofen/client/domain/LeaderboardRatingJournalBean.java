/*
 * Records the rating values before and after one game on one leaderboard, linked back to the
 * player's game stats entry. All four rating values are nullable Double object properties, so a
 * missing value stays null instead of reading as 0. The gamePlayerStats link is independent of
 * GamePlayerStatsBean's journal list: setting one leaves the other unchanged, so both sides must
 * be set to keep them matching.
 */
package com.alnofen.client.domain;

import javafx.beans.property.*;

/** How one game changed a player's rating. */
public class LeaderboardRatingJournalBean extends AbstractEntityBean {

  private final ObjectProperty<GamePlayerStatsBean> gamePlayerStats = new SimpleObjectProperty<>(this, "gamePlayerStats");
  private final ObjectProperty<LeaderboardBean> leaderboard = new SimpleObjectProperty<>(this, "leaderboard");
  /**
   * Any derived figure must check for null first. With meanBefore 1500.0 and meanAfter 1512.5 the
   * difference is 12.5, but unboxing a null getter result into a double throws
   * NullPointerException.
   */
  private final ObjectProperty<Double> meanBefore = new SimpleObjectProperty<>(this, "meanBefore");
  private final ObjectProperty<Double> deviationBefore = new SimpleObjectProperty<>(this, "deviationBefore");
  private final ObjectProperty<Double> meanAfter = new SimpleObjectProperty<>(this, "meanAfter");
  private final ObjectProperty<Double> deviationAfter = new SimpleObjectProperty<>(this, "deviationAfter");

  public GamePlayerStatsBean getGamePlayerStats() {
    return gamePlayerStats.get();
  }

  public void setGamePlayerStats(GamePlayerStatsBean gamePlayerStats) {
    this.gamePlayerStats.set(gamePlayerStats);
  }

  public ObjectProperty<GamePlayerStatsBean> gamePlayerStatsProperty() {
    return gamePlayerStats;
  }

  public LeaderboardBean getLeaderboard() {
    return leaderboard.get();
  }

  public void setLeaderboard(LeaderboardBean leaderboard) {
    this.leaderboard.set(leaderboard);
  }

  public ObjectProperty<LeaderboardBean> leaderboardProperty() {
    return leaderboard;
  }

  public Double getMeanBefore() {
    return meanBefore.get();
  }

  public void setMeanBefore(Double meanBefore) {
    this.meanBefore.set(meanBefore);
  }

  public ObjectProperty<Double> meanBeforeProperty() {
    return meanBefore;
  }

  public Double getDeviationBefore() {
    return deviationBefore.get();
  }

  public void setDeviationBefore(Double deviationBefore) {
    this.deviationBefore.set(deviationBefore);
  }

  public ObjectProperty<Double> deviationBeforeProperty() {
    return deviationBefore;
  }

  public Double getMeanAfter() {
    return meanAfter.get();
  }

  public void setMeanAfter(Double meanAfter) {
    this.meanAfter.set(meanAfter);
  }

  public ObjectProperty<Double> meanAfterProperty() {
    return meanAfter;
  }

  public Double getDeviationAfter() {
    return deviationAfter.get();
  }

  public void setDeviationAfter(Double deviationAfter) {
    this.deviationAfter.set(deviationAfter);
  }

  public ObjectProperty<Double> deviationAfterProperty() {
    return deviationAfter;
  }
}
