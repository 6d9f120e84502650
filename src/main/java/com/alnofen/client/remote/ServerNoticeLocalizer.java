/*
 * Turns fixed English notice texts from the server into localized strings. The exact text is
 * matched against a static table, and a matching key is resolved through the supplied I18n.
 */
package com.alnofen.client.remote;

import com.alnofen.client.i18n.I18n;

import java.util.Map;

final class ServerNoticeLocalizer {

    // Known server notice texts mapped to their i18n keys
    private static final Map<String, String> MESSAGE_KEYS = Map.of(
            "The game you were connected to does no longer exist", "server.notice.gameMissing",
            "The game you were connected to is no longer available", "server.notice.gameUnavailable",
            "No active server match is available for this account.", "server.notice.returnUnavailable",
            "Close the current game before returning.", "server.notice.closeGame",
            "Leave the autohost queue before returning.", "server.notice.leaveQueue",
            "This is not a server simulation match.", "server.notice.notServerGame",
            "Autohost lobby error. Please try again.", "server.notice.autohostFailure",
            "Could not check game launch status. Please try again.", "server.notice.launchStatusFailure",
            "Open lobby recovery is unavailable.", "server.notice.openLobbyRecoveryUnavailable"
    );

    /**
     * The private constructor stops this static-only helper from being instantiated.
     */
    private ServerNoticeLocalizer() {
    }

    // Unknown texts are returned unchanged
    static String localize(String text, I18n i18n) {
        // Matching is exact and case-sensitive, including trailing punctuation. Maps from Map.of
        // reject null lookups, so a null text throws NullPointerException.
        String key = MESSAGE_KEYS.get(text);
        // For example, "Open lobby recovery is unavailable." becomes
        // i18n.get("server.notice.openLobbyRecoveryUnavailable").
        return key == null ? text : i18n.get(key);
    }
}
