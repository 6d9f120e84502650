/*
 * Holds the text, score and author that every kind of review shares, as JavaFX properties views
 * bind to; subclasses add the reviewed item.
 */
package com.alnofen.client.domain;

import javafx.beans.property.*;

/** A review of a map, mod or replay. */
public class ReviewBean extends AbstractEntityBean {

  private final StringProperty text = new SimpleStringProperty(this, "text");
  /**
   * Starts at 0 and accepts any int; no range is enforced here.
   */
  private final IntegerProperty score = new SimpleIntegerProperty(this, "score");
  private final ObjectProperty<PlayerBean> player = new SimpleObjectProperty<>(this, "player");

  public String getText() {
    return text.get();
  }

  public void setText(String text) {
    this.text.set(text);
  }

  public StringProperty textProperty() {
    return text;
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

  public PlayerBean getPlayer() {
    return player.get();
  }

  public void setPlayer(PlayerBean player) {
    this.player.set(player);
  }

  public ObjectProperty<PlayerBean> playerProperty() {
    return player;
  }
}
