package com.alnofen.client.chat.nativechat;

import java.util.Locale;
import java.util.Set;

final class NativeChatChannelLink {
    /** Default Matrix room for the main public channels. */
    static final String MAIN_ROOM = "!BlbXzVp-frZTJETvZjNzOEJGClDoSe_kztq76Jn-htY";

    private static final Set<String> MAIN_CHANNELS = Set.of("#aeolus", "#russian", "#german", "#french", "#newbie");

    private NativeChatChannelLink() {
    }

    /** Returns the Matrix room for a main or default channel, or null. */
    static String destination(String channel, String defaultChannel, String mainRoom) {
        // The channel must be "#" followed by 1 to 127 letters, digits, "_", "." or "-".
        if (channel == null || !channel.matches("#[\\p{L}\\p{N}_.\\-]{1,127}")) {
            return null;
        }
        String name = channel.toLowerCase(Locale.ROOT);
        // Main channels and the default channel match case-insensitively.
        if (!MAIN_CHANNELS.contains(name) && !channel.equalsIgnoreCase(defaultChannel)) {
            return null;
        }
        String room = mainRoom == null || mainRoom.isBlank() ? MAIN_ROOM : mainRoom;
        // A custom room that fails validation yields null rather than falling back to MAIN_ROOM.
        return room.matches("![A-Za-z0-9_.:+/=\\-]{1,511}") ? room : null;
    }
}
