/*
 * Defines the closed set of immutable records passed as native chat host commands. They cover
 * display settings, a player's current game with its teams, a map preview, activity, opening a
 * room or conversation, a member-menu action, per-player styling, the message-filter switch and a
 * player's profile details. Because the interface is sealed, a switch over it can be checked for
 * exhaustiveness. A new command needs both a record and an entry in the permits list.
 */
package com.alnofen.client.chat.nativechat;

import java.util.List;

public sealed interface NativeChatHostCommand
    permits NativeChatHostCommand.Presentation, NativeChatHostCommand.PlayerGameInfo,
        NativeChatHostCommand.PlayerMapPreview, NativeChatHostCommand.PlayerActivity,
        NativeChatHostCommand.OpenRoom, NativeChatHostCommand.OpenConversation,
        NativeChatHostCommand.MemberMenu, NativeChatHostCommand.PlayerStyle,
        NativeChatHostCommand.MessageFilters, NativeChatHostCommand.PlayerDetails {

    record Presentation(String locale, long panel, long text, long surface, long backdrop, long accent,
                        String font, boolean outline, double outlineWidth) implements NativeChatHostCommand {}

    /**
     * Not a command itself: GamePlayer and GameTeam only nest inside PlayerGameInfo, so they stay
     * out of the permits list.
     */
    record GamePlayer(int playerId, String name, int rating) {}

    record GameTeam(int team, List<GamePlayer> players) {}

    record PlayerGameInfo(int playerId, int gameId, String mapName,
                          List<GameTeam> teams) implements NativeChatHostCommand {}

    record PlayerMapPreview(int playerId, String mapName, String png) implements NativeChatHostCommand {}

    record PlayerActivity(int playerId, boolean online, String status, String gameTitle,
                          String mapName) implements NativeChatHostCommand {}

    record OpenRoom(String roomId) implements NativeChatHostCommand {}

    record OpenConversation(int playerId) implements NativeChatHostCommand {}

    record MemberMenu(int menuId, String action) implements NativeChatHostCommand {}

    /**
     * color is boxed, so unlike the other fields it can hold null.
     */
    record PlayerStyle(int playerId, Integer color, boolean hidden) implements NativeChatHostCommand {}

    record MessageFilters(boolean active) implements NativeChatHostCommand {}

    record PlayerDetails(int playerId, String social, String note, boolean boosty,
                         String staff, boolean muted, String country,
                         String countryName, String clanTag, boolean balance,
                         boolean youtube) implements NativeChatHostCommand {
        /**
         * Shorter form that fills country, countryName and clanTag with empty strings and sets
         * both trailing flags to false.
         */
        public PlayerDetails(int playerId, String social, String note, boolean boosty,
                             String staff, boolean muted) {
            this(playerId, social, note, boosty, staff, muted,
                "", "", "", false, false);
        }

        /**
         * Keeps the given country and clan values, while the two trailing flags still default to
         * false.
         */
        public PlayerDetails(int playerId, String social, String note, boolean boosty,
                             String staff, boolean muted, String country,
                             String countryName, String clanTag) {
            this(playerId, social, note, boosty, staff, muted,
                country, countryName, clanTag, false, false);
        }
    }
}
