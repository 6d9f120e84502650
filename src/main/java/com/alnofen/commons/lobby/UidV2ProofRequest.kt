/*
 * Sends the device proof, and the proof is always listed for masking.
 */
package com.alnofen.commons.lobby

/**
 * The device proof answering a UidV2Challenge.
 */
data class UidV2ProofRequest(
    val proof: String
) : ClientMessage {
    override fun stringsToMask(): List<String> = listOf(proof)
}
