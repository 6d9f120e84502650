package com.alnofen.commons.lobby

/**
 * This request asks for the list of an account's Avatars.
 */
class AvatarListRequest : AvatarRequest {
    /**
     * Fixed action value; this request carries no other fields.
     */
    override val action: String = "list_avatar"
}
