/*
 * Models one player as JavaFX properties, so lists, chat and profile views can bind to name, clan,
 * status, game and ratings and refresh when they change. Setters write straight into the
 * properties. The ratings map is a single observable map that is refilled, never replaced. A few
 * helpers derive values from the properties: the avatar address as a string, a second spelling of
 * the subscription flag, and a short text form for logs.
 */
package com.alnofen.client.domain;

import com.alnofen.client.game.PlayerStatus;
import com.alnofen.client.player.SocialStatus;
import java.util.Map;
import javafx.beans.property.*;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

/** A player as the client knows it, from the lobby server and the API. */
public class PlayerBean extends AbstractEntityBean {

  private final StringProperty username = new SimpleStringProperty(this, "username");
  private final StringProperty clan = new SimpleStringProperty(this, "clan");
  private final StringProperty country = new SimpleStringProperty(this, "country");
  private final ObjectProperty<AvatarBean> avatar = new SimpleObjectProperty<>(this, "avatar");
  private final StringProperty note = new SimpleStringProperty(this, "note");
  private final ObjectProperty<SocialStatus> socialStatus = new SimpleObjectProperty<>(this, "socialStatus");
  /**
   * Starts as IDLE rather than null, so code that reads the status before any update still gets a
   * value.
   */
  private final ObjectProperty<PlayerStatus> status = new SimpleObjectProperty<>(this, "status", PlayerStatus.IDLE);
  /**
   * Holds a GameBean for a live game, not the ReplayBean used for finished games.
   */
  private final ObjectProperty<GameBean> game = new SimpleObjectProperty<>(this, "game");
  /**
   * Final and shared with every caller of the getter; keys are strings, so each key holds at most
   * one rating.
   */
  private final ObservableMap<String, LeaderboardRatingBean> leaderboardRatings = FXCollections.observableHashMap();
  /**
   * Starts at 0 and is not checked for negative values.
   */
  private final IntegerProperty numberOfGames = new SimpleIntegerProperty(this, "numberOfGames");
  private final BooleanProperty activeBoostySubscription = new SimpleBooleanProperty(this, "activeBoostySubscription");

  public String getUsername() {
    return username.get();
  }

  public void setUsername(String username) {
    this.username.set(username);
  }

  public StringProperty usernameProperty() {
    return username;
  }

  public String getClan() {
    return clan.get();
  }

  public void setClan(String clan) {
    this.clan.set(clan);
  }

  public StringProperty clanProperty() {
    return clan;
  }

  public String getCountry() {
    return country.get();
  }

  public void setCountry(String country) {
    this.country.set(country);
  }

  public StringProperty countryProperty() {
    return country;
  }

  public AvatarBean getAvatar() {
    return avatar.get();
  }

  public void setAvatar(AvatarBean avatar) {
    this.avatar.set(avatar);
  }

  public ObjectProperty<AvatarBean> avatarProperty() {
    return avatar;
  }

  public String getNote() {
    return note.get();
  }

  public void setNote(String note) {
    this.note.set(note);
  }

  public StringProperty noteProperty() {
    return note;
  }

  public SocialStatus getSocialStatus() {
    return socialStatus.get();
  }

  public void setSocialStatus(SocialStatus socialStatus) {
    this.socialStatus.set(socialStatus);
  }

  public ObjectProperty<SocialStatus> socialStatusProperty() {
    return socialStatus;
  }

  public PlayerStatus getStatus() {
    return status.get();
  }

  public void setStatus(PlayerStatus status) {
    this.status.set(status);
  }

  public ObjectProperty<PlayerStatus> statusProperty() {
    return status;
  }

  public GameBean getGame() {
    return game.get();
  }

  public void setGame(GameBean game) {
    this.game.set(game);
  }

  public ObjectProperty<GameBean> gameProperty() {
    return game;
  }

  public ObservableMap<String, LeaderboardRatingBean> getLeaderboardRatings() {
    return leaderboardRatings;
  }

  /**
   * Clears first and then copies, so listeners see the removals followed by one addition per
   * entry. Example: with {a, b} held and {b} passed in, listeners see a and b removed, then b
   * added. Null leaves the map empty.
   */
  public void setLeaderboardRatings(Map<String, LeaderboardRatingBean> leaderboardRatings) {
    this.leaderboardRatings.clear();
    if (leaderboardRatings != null) {
      this.leaderboardRatings.putAll(leaderboardRatings);
    }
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

  /**
   * This getter and the get form below read the same property, which starts false; the method
   * further down that checks for an active subscription delegates here.
   */
  public boolean isActiveBoostySubscription() {
    return activeBoostySubscription.get();
  }

  public boolean getActiveBoostySubscription() {
    return activeBoostySubscription.get();
  }

  public void setActiveBoostySubscription(boolean activeBoostySubscription) {
    this.activeBoostySubscription.set(activeBoostySubscription);
  }

  public BooleanProperty activeBoostySubscriptionProperty() {
    return activeBoostySubscription;
  }
  /** The URL of the avatar the player wears, or null. */
  public String getAvatarUrl() {
    // With no avatar, or an avatar without a URL, the result is null; otherwise it is the URL in
    // external form as a string.
    AvatarBean current = getAvatar();
    return current == null || current.getUrl() == null ? null : current.getUrl().toExternalForm();
  }
  public boolean hasActiveBoostySubscription() {
    return isActiveBoostySubscription();
  }
  @Override
  public String toString() {
    // Prints only the id and the username, so logging a player never walks into the nested beans
    // or the ratings map.
    return "PlayerBean{id=" + getId() + ", username=" + getUsername() + "}";
  }
}
