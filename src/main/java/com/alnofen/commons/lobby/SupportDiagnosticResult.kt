/*
 * Answers a diagnostics request by its id; the defaults let a partial line bind.
 */
package com.alnofen.commons.lobby

/**
 * The requested player's client answers a diagnostics request: its status (READY, NO_LOGS,
 * FAILED) and, when READY, the Base64 of the scrubbed log archive.
 */
data class SupportDiagnosticResult @JvmOverloads constructor(
    val id: String = "",
    val status: String = "",
    val archive: String? = null
) : ClientMessage {
    /**
     * Only a present archive is listed for masking; a result without one masks nothing.
     */
    override fun stringsToMask(): List<String> = listOfNotNull(archive)
}
