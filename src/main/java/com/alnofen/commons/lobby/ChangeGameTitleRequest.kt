/*
 * Asks to retitle a game, whose ID maps to the JSON key "game_id".
 */
package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

data class ChangeGameTitleRequest(@JsonProperty("game_id") val gameId : Int, val title : String) : ClientMessage
