package com.alnofen.commons.lobby

/**
 * The server asks for a device proof; the client hands it to the gaf-uid-v2 helper as JSON.
 */
data class UidV2Challenge @JvmOverloads constructor(
    val challenge: String,
    val session: Long? = null
) : ServerMessage
