/*
 * Holds one player's part in one played game as observable JavaFX properties, so UI bindings
 * update whenever a setter runs. Each property is created with this bean as its owner and the
 * field name, so a listener can tell which bean and field changed. The player and game links point
 * to other beans, and the journal list holds the rating changes this game caused. Nothing here
 * sets the back-link in each journal. The int properties read 0 until set, while score and the
 * object links read null.
 */
package com.alnofen.client.domain;

import com.alnofen.commons.api.dto.Faction;
import java.util.List;
import javafx.beans.property.*;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** How one player did in a played game. */
public class GamePlayerStatsBean extends AbstractEntityBean {

  private final ObjectProperty<PlayerBean> player = new SimpleObjectProperty<>(this, "player");
  private final ObjectProperty<ReplayBean> game = new SimpleObjectProperty<>(this, "game");
  private final IntegerProperty team = new SimpleIntegerProperty(this, "team");
  private final ObjectProperty<Faction> faction = new SimpleObjectProperty<>(this, "faction");
  private final IntegerProperty color = new SimpleIntegerProperty(this, "color");
  private final IntegerProperty startSpot = new SimpleIntegerProperty(this, "startSpot");
  /**
   * score is an ObjectProperty<Integer> rather than an IntegerProperty, so it can hold null for no
   * score. getScore then returns null, and unboxing that into an int throws NullPointerException.
   */
  private final ObjectProperty<Integer> score = new SimpleObjectProperty<>(this, "score");
  private final StringProperty result = new SimpleStringProperty(this, "result");
  /**
   * The list is final and only ever refilled in place, so listeners and bindings on the instance
   * returned by getLeaderboardRatingJournals stay attached across every
   * setLeaderboardRatingJournals call.
   */
  private final ObservableList<LeaderboardRatingJournalBean> leaderboardRatingJournals = FXCollections.observableArrayList();

  public PlayerBean getPlayer() {
    return player.get();
  }

  public void setPlayer(PlayerBean player) {
    this.player.set(player);
  }

  public ObjectProperty<PlayerBean> playerProperty() {
    return player;
  }

  public ReplayBean getGame() {
    return game.get();
  }

  public void setGame(ReplayBean game) {
    this.game.set(game);
  }

  public ObjectProperty<ReplayBean> gameProperty() {
    return game;
  }

  public int getTeam() {
    return team.get();
  }

  public void setTeam(int team) {
    this.team.set(team);
  }

  public IntegerProperty teamProperty() {
    return team;
  }

  public Faction getFaction() {
    return faction.get();
  }

  public void setFaction(Faction faction) {
    this.faction.set(faction);
  }

  public ObjectProperty<Faction> factionProperty() {
    return faction;
  }

  public int getColor() {
    return color.get();
  }

  public void setColor(int color) {
    this.color.set(color);
  }

  public IntegerProperty colorProperty() {
    return color;
  }

  public int getStartSpot() {
    return startSpot.get();
  }

  public void setStartSpot(int startSpot) {
    this.startSpot.set(startSpot);
  }

  public IntegerProperty startSpotProperty() {
    return startSpot;
  }

  public Integer getScore() {
    return score.get();
  }

  public void setScore(Integer score) {
    this.score.set(score);
  }

  public ObjectProperty<Integer> scoreProperty() {
    return score;
  }

  public String getResult() {
    return result.get();
  }

  public void setResult(String result) {
    this.result.set(result);
  }

  public StringProperty resultProperty() {
    return result;
  }

  public ObservableList<LeaderboardRatingJournalBean> getLeaderboardRatingJournals() {
    return leaderboardRatingJournals;
  }

  /**
   * Null empties the list instead of storing null. Otherwise setAll replaces every element in one
   * change, so [a, b] followed by [c] leaves [c], not [a, b, c].
   */
  public void setLeaderboardRatingJournals(List<LeaderboardRatingJournalBean> leaderboardRatingJournals) {
    if (leaderboardRatingJournals == null) {
      this.leaderboardRatingJournals.clear();
    } else {
      this.leaderboardRatingJournals.setAll(leaderboardRatingJournals);
    }
  }
}
