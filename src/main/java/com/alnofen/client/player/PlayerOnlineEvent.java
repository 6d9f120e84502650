/*
 * Event posted on the bus with the bean of a player who came online; getPlayer mirrors the record
 * accessor.
 */
package com.alnofen.client.player;

import com.alnofen.client.domain.PlayerBean;

/**
 * Posted when a player comes online.
 */
public record PlayerOnlineEvent(PlayerBean player) {

  public PlayerBean getPlayer() {
    return player;
  }
}
