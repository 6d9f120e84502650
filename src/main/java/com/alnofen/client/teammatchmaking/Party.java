/*
 * Holds the own party as an owner property and a member list. TeamMatchmakingService updates both
 * in place, so views can keep their listeners.
 */
package com.alnofen.client.teammatchmaking;

import com.alnofen.client.domain.PlayerBean;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** The own party: its owner and its members. Without a party the owner is null. */
public class Party {

  private final ObjectProperty<PlayerBean> owner = new SimpleObjectProperty<>();
  /**
   * Includes the own player; a solo party has exactly that one member.
   */
  private final ObservableList<PartyMember> members = FXCollections.observableArrayList();

  public PlayerBean getOwner() {
    return owner.get();
  }

  public void setOwner(PlayerBean owner) {
    this.owner.set(owner);
  }

  public ObjectProperty<PlayerBean> ownerProperty() {
    return owner;
  }

  public ObservableList<PartyMember> getMembers() {
    return members;
  }
}
