/*
 * Places a player in one league season with a subdivision, games played, score, rank and
 * returning-player flag, each an observable property owned by this bean. The season link leads on
 * to its league and leaderboard, while subdivision points to a SubdivisionBean. The numbers read 0
 * and the flag reads false until set, so an unset rank can't be told apart from rank 0.
 */
package com.alnofen.client.domain;

import javafx.beans.property.*;

/** A player's score in a league season. */
public class LeagueEntryBean extends AbstractEntityBean {

  private final ObjectProperty<PlayerBean> player = new SimpleObjectProperty<>(this, "player");
  private final ObjectProperty<LeagueSeasonBean> leagueSeason = new SimpleObjectProperty<>(this, "leagueSeason");
  private final ObjectProperty<SubdivisionBean> subdivision = new SimpleObjectProperty<>(this, "subdivision");
  private final IntegerProperty gamesPlayed = new SimpleIntegerProperty(this, "gamesPlayed");
  private final IntegerProperty score = new SimpleIntegerProperty(this, "score");
  /**
   * rank is a long, while score and gamesPlayed are ints. Because the widths differ, copying rank
   * into an int narrows it.
   */
  private final LongProperty rank = new SimpleLongProperty(this, "rank");
  private final BooleanProperty returningPlayer = new SimpleBooleanProperty(this, "returningPlayer");

  public PlayerBean getPlayer() {
    return player.get();
  }

  public void setPlayer(PlayerBean player) {
    this.player.set(player);
  }

  public ObjectProperty<PlayerBean> playerProperty() {
    return player;
  }

  public LeagueSeasonBean getLeagueSeason() {
    return leagueSeason.get();
  }

  public void setLeagueSeason(LeagueSeasonBean leagueSeason) {
    this.leagueSeason.set(leagueSeason);
  }

  public ObjectProperty<LeagueSeasonBean> leagueSeasonProperty() {
    return leagueSeason;
  }

  public SubdivisionBean getSubdivision() {
    return subdivision.get();
  }

  public void setSubdivision(SubdivisionBean subdivision) {
    this.subdivision.set(subdivision);
  }

  public ObjectProperty<SubdivisionBean> subdivisionProperty() {
    return subdivision;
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

  public int getScore() {
    return score.get();
  }

  public void setScore(int score) {
    this.score.set(score);
  }

  public IntegerProperty scoreProperty() {
    return score;
  }

  public long getRank() {
    return rank.get();
  }

  public void setRank(long rank) {
    this.rank.set(rank);
  }

  public LongProperty rankProperty() {
    return rank;
  }

  /**
   * isReturningPlayer and getReturningPlayer read the same property. LeagueSeasonBean keeps a
   * separate placement game count for returning players, but nothing here picks between the two
   * counts.
   */
  public boolean isReturningPlayer() {
    return returningPlayer.get();
  }

  public boolean getReturningPlayer() {
    return returningPlayer.get();
  }

  public void setReturningPlayer(boolean returningPlayer) {
    this.returningPlayer.set(returningPlayer);
  }

  public BooleanProperty returningPlayerProperty() {
    return returningPlayer;
  }
}
