/*
 * Orders the groups of the user list: declaration order is the order the list shows them, and each
 * constant carries the message key for its group heading.
 */
package com.alnofen.client.chat;

/**
 * The groups of a channel's user list, in display order, with their i18n key.
 */
public enum ChatUserCategory {
    SELF("chat.category.self"),
    MODERATOR("chat.category.moderators"),
    FRIEND("chat.category.friends"),
    OTHER("chat.category.others"),
    CHAT_ONLY("chat.category.chatOnly"),
    FOE("chat.category.foes");

    private final String i18nKey;

    ChatUserCategory(String i18nKey) {
        this.i18nKey = i18nKey;
    }

    public String getI18nKey() {
        return i18nKey;
    }
}
