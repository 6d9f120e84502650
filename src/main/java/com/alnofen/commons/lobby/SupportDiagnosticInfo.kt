package com.alnofen.commons.lobby

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A diagnostics request as the server keeps it, sent to the requested player (status REQUESTED)
 * and to the requester on every change (REQUESTED, OFFLINE, READY with the archive, NO_LOGS,
 * FAILED).
 */
data class SupportDiagnosticInfo @JvmOverloads constructor(
    val id: String = "",
    @JsonProperty("target_id") val targetId: Int = 0,
    @JsonProperty("requester_id") val requesterId: Int = 0,
    @JsonProperty("target_name") val targetName: String = "",
    val categories: List<String> = emptyList(),
    @JsonProperty("created_at") val createdAt: Long = 0,
    val status: String = "",
    val archive: String? = null
) : ServerMessage
