/*
 * Describes one season of a league: its league and leaderboard links, a name key, a season number,
 * two placement game counts and start and end times. Each is an observable property owned by this
 * bean. LeagueEntryBean reaches the league and leaderboard through its leagueSeason link to this
 * bean. The times are OffsetDateTime values, which keep their UTC offset, and nothing here checks
 * that the start falls before the end.
 */
package com.alnofen.client.domain;

import java.time.OffsetDateTime;
import javafx.beans.property.*;

/** One season of a league. */
public class LeagueSeasonBean extends AbstractEntityBean {

  private final ObjectProperty<LeagueBean> league = new SimpleObjectProperty<>(this, "league");
  private final ObjectProperty<LeaderboardBean> leaderboard = new SimpleObjectProperty<>(this, "leaderboard");
  private final StringProperty nameKey = new SimpleStringProperty(this, "nameKey");
  private final IntegerProperty seasonNumber = new SimpleIntegerProperty(this, "seasonNumber");
  /**
   * placementGames and placementGamesReturningPlayer are two counts set separately. Both read 0
   * until set, and neither is checked against the other or against LeagueEntryBean.gamesPlayed.
   */
  private final IntegerProperty placementGames = new SimpleIntegerProperty(this, "placementGames");
  private final IntegerProperty placementGamesReturningPlayer = new SimpleIntegerProperty(this, "placementGamesReturningPlayer");
  /**
   * Comparing seasons by time should use isBefore or isAfter, which compare instants. equals also
   * compares offsets, so 12:00+00:00 and 13:00+01:00 are the same instant yet not equal.
   */
  private final ObjectProperty<OffsetDateTime> startDate = new SimpleObjectProperty<>(this, "startDate");
  private final ObjectProperty<OffsetDateTime> endDate = new SimpleObjectProperty<>(this, "endDate");

  public LeagueBean getLeague() {
    return league.get();
  }

  public void setLeague(LeagueBean league) {
    this.league.set(league);
  }

  public ObjectProperty<LeagueBean> leagueProperty() {
    return league;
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

  public String getNameKey() {
    return nameKey.get();
  }

  public void setNameKey(String nameKey) {
    this.nameKey.set(nameKey);
  }

  public StringProperty nameKeyProperty() {
    return nameKey;
  }

  public int getSeasonNumber() {
    return seasonNumber.get();
  }

  public void setSeasonNumber(int seasonNumber) {
    this.seasonNumber.set(seasonNumber);
  }

  public IntegerProperty seasonNumberProperty() {
    return seasonNumber;
  }

  public int getPlacementGames() {
    return placementGames.get();
  }

  public void setPlacementGames(int placementGames) {
    this.placementGames.set(placementGames);
  }

  public IntegerProperty placementGamesProperty() {
    return placementGames;
  }

  public int getPlacementGamesReturningPlayer() {
    return placementGamesReturningPlayer.get();
  }

  public void setPlacementGamesReturningPlayer(int placementGamesReturningPlayer) {
    this.placementGamesReturningPlayer.set(placementGamesReturningPlayer);
  }

  public IntegerProperty placementGamesReturningPlayerProperty() {
    return placementGamesReturningPlayer;
  }

  public OffsetDateTime getStartDate() {
    return startDate.get();
  }

  public void setStartDate(OffsetDateTime startDate) {
    this.startDate.set(startDate);
  }

  public ObjectProperty<OffsetDateTime> startDateProperty() {
    return startDate;
  }

  public OffsetDateTime getEndDate() {
    return endDate.get();
  }

  public void setEndDate(OffsetDateTime endDate) {
    this.endDate.set(endDate);
  }

  public ObjectProperty<OffsetDateTime> endDateProperty() {
    return endDate;
  }
}
