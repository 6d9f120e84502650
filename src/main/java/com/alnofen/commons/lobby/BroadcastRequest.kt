/*
 * Admin request carrying broadcast text; its action defaults to "broadcast".
 */
package com.alnofen.commons.lobby

data class BroadcastRequest(val message: String, override val action: String="broadcast") : AdminRequest
