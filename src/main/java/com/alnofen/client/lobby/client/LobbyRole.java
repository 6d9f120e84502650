/*
 * Ranks lobby roles by level, from PLAYER at 0 to ADMIN at 3.
 */
package com.alnofen.client.lobby.client;

public enum LobbyRole {
    PLAYER(0),
    YOUTUBER(1),
    MODERATOR(2),
    ADMIN(3);

    private final int level;

    LobbyRole(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Needs at least moderator level and a strictly higher level than the target, so two
     * moderators cannot moderate each other.
     */
    public boolean canModerate(LobbyRole target) {
        return this.level >= MODERATOR.level && this.level > target.level;
    }

    /**
     * Null, blank or unknown names give PLAYER instead of throwing.
     */
    public static LobbyRole fromString(String value) {
        if (value == null) {
            return PLAYER;
        }
        try {
            return LobbyRole.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return PLAYER;
        }
    }
}
