/*
 * Four states a player can be in, from idle to playing.
 */
package com.alnofen.client.game;

/**
 * What a player is doing, as read from the game the player is in.
 */
public enum PlayerStatus {
    IDLE, HOSTING, LOBBYING, PLAYING
}
