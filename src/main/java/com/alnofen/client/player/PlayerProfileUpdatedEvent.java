package com.alnofen.client.player;

import com.alnofen.client.domain.PlayerBean;

/**
 * Posted when the own profile was loaded and its clan tag written back to the player.
 */
public record PlayerProfileUpdatedEvent(PlayerBean player) {
}
