package com.alnofen.client.news;

/**
 * Tells whether the news feed holds posts the user has not seen.
 */
public record UnreadNewsEvent(boolean hasUnreadNews) {
}
