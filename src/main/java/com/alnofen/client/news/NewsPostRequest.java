/*
 * Carries the fields sent when creating or updating a news post.
 */
package com.alnofen.client.news;

import java.time.LocalDateTime;
import java.util.List;

public record NewsPostRequest(String title, String content, String link, String author, String media, LocalDateTime date, List<Integer> category, Integer sortIndex) {
}
