package com.alnofen.commons.lobby

/**
 * Selects the own avatar by its url; null removes it.
 */
data class SelectAvatarRequest @JvmOverloads constructor(
    val avatar: String?,
    override val action: String = "select"
) : AvatarRequest
