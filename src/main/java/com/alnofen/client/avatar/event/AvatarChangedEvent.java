/*
 * Carries an avatar, possibly null, as an immutable event payload that is set once in the
 * constructor.
 */
package com.alnofen.client.avatar.event;

import com.alnofen.client.domain.AvatarBean;

import org.jetbrains.annotations.Nullable;

public class AvatarChangedEvent {

    private final AvatarBean avatar;

    public AvatarChangedEvent(@Nullable AvatarBean avatar) {
        this.avatar = avatar;
    }

    @Nullable
    public AvatarBean getAvatar() {
        return avatar;
    }
}
