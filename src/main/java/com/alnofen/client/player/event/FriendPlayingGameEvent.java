package com.alnofen.client.player.event;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.PlayerBean;

/** A friend is playing a game. */
public record FriendPlayingGameEvent(PlayerBean player, GameBean game) {}
