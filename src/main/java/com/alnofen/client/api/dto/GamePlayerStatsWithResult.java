/*
 * Extends the shared game-player-stats DTO, under the same JSON:API type name, with a result
 * string that has chainable getter and setter.
 */
package com.alnofen.client.api.dto;

import com.alnofen.commons.api.dto.GamePlayerStats;
import com.github.jasminb.jsonapi.annotations.Type;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Extended GamePlayerStats DTO that includes the result field.
 */
@Type("gamePlayerStats")
public class GamePlayerStatsWithResult extends GamePlayerStats {

    @Getter
    @Setter
    @Accessors(chain = true)
    private String result;
}
