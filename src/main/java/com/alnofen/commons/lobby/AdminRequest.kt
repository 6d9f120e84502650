/*
 * Client messages for admin actions; each implementation supplies an action string.
 */
package com.alnofen.commons.lobby

interface AdminRequest : ClientMessage {
    val action: String
}
