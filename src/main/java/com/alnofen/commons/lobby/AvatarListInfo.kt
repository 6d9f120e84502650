/*
 * Server message listing avatars, which Jackson maps to the JSON key "avatarlist".
 */
package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

data class AvatarListInfo(@JsonProperty("avatarlist") val avatarList: List<Player.Avatar>) : ServerMessage
