/*
 * Event posted on the bus with the bean of a player who went offline; getPlayer mirrors the record
 * accessor.
 */
package com.alnofen.client.player;

import com.alnofen.client.domain.PlayerBean;

/**
 * Posted when a player goes offline.
 */
public record PlayerOfflineEvent(PlayerBean player) {

  public PlayerBean getPlayer() {
    return player;
  }
}
