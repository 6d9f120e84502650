/*
 * Client messages about avatars; each implementation supplies an action string.
 */
package com.alnofen.commons.lobby

interface AvatarRequest : ClientMessage {
    val action: String
}
