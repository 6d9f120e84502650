/*
 * The item is REPLAY through the parent constructor, and playerId is a boxed Integer, so it may be
 * null.
 */
package com.alnofen.client.main.event;

import lombok.Getter;

/** Opens the online replay vault on the replays of one player (the player menu's "view replays"). */
@Getter
public class ShowUserReplaysEvent extends OpenOnlineReplayVaultEvent {
  private final Integer playerId;

  public ShowUserReplaysEvent(Integer playerId) {
    this.playerId = playerId;
  }
}
