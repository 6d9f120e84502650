/*
 * Builds case-insensitive regexes that find a username as a whole nickname in message text, with
 * the @ sign either optional or required.
 */
package com.alnofen.client.chat;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

final class ChatMentionMatcher {
    private static final String NICKNAME_CHARACTER = "[\\p{L}\\p{N}_-]";

    private ChatMentionMatcher() {
    }

    static Pattern createPattern(String username, boolean atSignRequired) {
        if (StringUtils.isBlank(username)) {
            // This pattern can never match, so a blank username finds no mention.
            return Pattern.compile("(?!x)x");
        }

        String atSignMatcher = atSignRequired ? "@" : "@?";
        // The lookbehind reuses the character class without its brackets, and together with the
        // lookahead it stops matches inside longer nicknames, such as "bob" inside "bob_2".
        String pattern = "(?<![" + NICKNAME_CHARACTER.substring(1, NICKNAME_CHARACTER.length() - 1) + "])" +
                atSignMatcher + Pattern.quote(username) + "(?!" + NICKNAME_CHARACTER + ")";
        return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    static boolean isMention(String messageBody, String username, boolean atSignRequired) {
        if (messageBody == null) {
            return false;
        }

        // A new pattern is compiled on each call.
        return createPattern(username, atSignRequired).matcher(messageBody).find();
    }
}
