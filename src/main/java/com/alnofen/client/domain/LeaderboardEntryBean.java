/*
 * Ties a player to a leaderboard with a rating and a game count, each an observable property owned
 * by this bean so UI bindings follow updates. The two links read null and the numbers 0 until set,
 * so an unset entry shows a rating of 0.0.
 */
package com.alnofen.client.domain;

import javafx.beans.property.*;

/** A player's standing on a leaderboard. */
public class LeaderboardEntryBean extends AbstractEntityBean {

  private final ObjectProperty<PlayerBean> player = new SimpleObjectProperty<>(this, "player");
  private final ObjectProperty<LeaderboardBean> leaderboard = new SimpleObjectProperty<>(this, "leaderboard");
  /**
   * rating is a single double, kept apart from the float mean and deviation of
   * LeaderboardRatingBean; nothing here derives one from the other.
   */
  private final DoubleProperty rating = new SimpleDoubleProperty(this, "rating");
  private final IntegerProperty gamesPlayed = new SimpleIntegerProperty(this, "gamesPlayed");

  public PlayerBean getPlayer() {
    return player.get();
  }

  public void setPlayer(PlayerBean player) {
    this.player.set(player);
  }

  public ObjectProperty<PlayerBean> playerProperty() {
    return player;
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

  public double getRating() {
    return rating.get();
  }

  public void setRating(double rating) {
    this.rating.set(rating);
  }

  public DoubleProperty ratingProperty() {
    return rating;
  }

  public int getGamesPlayed() {
    return gamesPlayed.get();
  }

  public void setGamesPlayed(int gamesPlayed) {
    this.gamesPlayed.set(gamesPlayed);
  }

  public IntegerProperty gamesPlayedProperty() {
    return gamesPlayed;
  }
}
