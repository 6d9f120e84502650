/*
 * Names the sidebar navigation blocks; defaultOrder returns them in declaration order as a
 * fixed-size list.
 */
package com.alnofen.client.main;

import java.util.Arrays;
import java.util.List;

public enum EtherealSidebarNavBlock {
    NEWS,
    CHAT,
    PLAY,
    REPLAY,
    MAP,
    MOD,
    LEADERBOARD,
    CHANGELOG,
    UNITS,
    MODERATION_REPORTS,
    AVATAR_MANAGEMENT;

    public static List<EtherealSidebarNavBlock> defaultOrder() {
        return Arrays.asList(values());
    }
}
