package com.alnofen.commons.lobby

/**
 * A notice for the user (style info, warning, error, kick).
 */
data class NoticeInfo @JvmOverloads constructor(
    val style: String? = null,
    val text: String? = null
) : ServerMessage
