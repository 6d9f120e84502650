/*
 * Links one avatar to one player as bindable properties, with whether the player has it selected
 * and when the assignment expires, plus the id and times it inherits.
 */
package com.alnofen.client.domain;

import java.time.OffsetDateTime;
import javafx.beans.property.*;

/** An avatar given to a player. */
public class AvatarAssignmentBean extends AbstractEntityBean {

  /**
   * Setting the avatar here does not add this assignment to that avatar's assignments list; the
   * two sides are set separately.
   */
  private final ObjectProperty<AvatarBean> avatar = new SimpleObjectProperty<>(this, "avatar");
  private final ObjectProperty<PlayerBean> player = new SimpleObjectProperty<>(this, "player");
  /**
   * Starts false on a new bean.
   */
  private final BooleanProperty selected = new SimpleBooleanProperty(this, "selected");
  private final ObjectProperty<OffsetDateTime> expiresAt = new SimpleObjectProperty<>(this, "expiresAt");

  public AvatarBean getAvatar() {
    return avatar.get();
  }

  public void setAvatar(AvatarBean avatar) {
    this.avatar.set(avatar);
  }

  public ObjectProperty<AvatarBean> avatarProperty() {
    return avatar;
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

  public boolean isSelected() {
    return selected.get();
  }

  /**
   * Returns the same value as isSelected, read from the one property.
   */
  public boolean getSelected() {
    return selected.get();
  }

  public void setSelected(boolean selected) {
    this.selected.set(selected);
  }

  public BooleanProperty selectedProperty() {
    return selected;
  }

  public OffsetDateTime getExpiresAt() {
    return expiresAt.get();
  }

  public void setExpiresAt(OffsetDateTime expiresAt) {
    this.expiresAt.set(expiresAt);
  }

  public ObjectProperty<OffsetDateTime> expiresAtProperty() {
    return expiresAt;
  }
}
