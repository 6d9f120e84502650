package com.alnofen.client.game;

import com.alnofen.commons.lobby.GameVisibility;

import java.util.Set;

/**
 * What the create-game view asks the lobby server to host.
 */
public record NewGameInfo(
    String title,
    String password,
    String featuredModName,
    String map,
    Set<String> simMods,
    GameVisibility visibility,
    Integer ratingMin,
    Integer ratingMax,
    Boolean enforceRatingRange
) {
}
