/*
 * Carries a foe's player ID, which Jackson maps to the JSON key "foe".
 */
package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

data class AddFoeRequest(@JsonProperty("foe") val playerId: Int) : ClientMessage
