/*
 * Holds a mean, a deviation and a game count as observable properties; unlike the other beans
 * here, it extends no base class. Both floats read 0.0 and the count reads 0 until set, so an
 * unset rating can't be told apart from a real zero.
 */
package com.alnofen.client.domain;

import javafx.beans.property.*;

/** A player's rating on one leaderboard, as the lobby server sends it. */
public class LeaderboardRatingBean {

  private final FloatProperty mean = new SimpleFloatProperty(this, "mean");
  private final FloatProperty deviation = new SimpleFloatProperty(this, "deviation");
  private final IntegerProperty numberOfGames = new SimpleIntegerProperty(this, "numberOfGames");

  public float getMean() {
    return mean.get();
  }

  public void setMean(float mean) {
    this.mean.set(mean);
  }

  public FloatProperty meanProperty() {
    return mean;
  }

  public float getDeviation() {
    return deviation.get();
  }

  public void setDeviation(float deviation) {
    this.deviation.set(deviation);
  }

  public FloatProperty deviationProperty() {
    return deviation;
  }

  public int getNumberOfGames() {
    return numberOfGames.get();
  }

  public void setNumberOfGames(int numberOfGames) {
    this.numberOfGames.set(numberOfGames);
  }

  public IntegerProperty numberOfGamesProperty() {
    return numberOfGames;
  }
}
