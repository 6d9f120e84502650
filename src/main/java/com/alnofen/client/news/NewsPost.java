/*
 * Holds one news-feed post as read from JSON, skipping unknown fields. From its raw fields it
 * derives a LocalDateTime and a plain-text preview of the HTML content.
 */
package com.alnofen.client.news;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;

/**
 * One post of the site's news feed. The date is kept as the feed sends it; category is a list of
 * category ids (999 keeps a post out of the news cards).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record NewsPost(Integer id, String title, String content, String link, String author, String media,
                       String date, List<Integer> category, Integer sortIndex) {

  /**
   * The date as local date-time; a date with an offset is read at that offset, and an unreadable
   * or missing date gives null.
   */
  public LocalDateTime parsedDate() {
    // Null and blank both count as no date.
    if (date == null || date.isBlank()) {
      return null;
    }
    try {
      // The first parse takes ISO text without an offset. Text that carries an offset fails here
      // and goes to the second parse, which keeps the clock time as written and drops the offset
      // instead of shifting it to the local zone.
      return LocalDateTime.parse(date);
    } catch (DateTimeParseException e) {
      try {
        return OffsetDateTime.parse(date).toLocalDateTime();
      } catch (DateTimeParseException ignored) {
        return null;
      }
    }
  }

  /**
   * The content with its markup removed and its white space collapsed, for previews.
   */
  public String plainTextContent() {
    if (content == null) {
      return "";
    }
    // Each tag becomes a space, not nothing, so words in adjacent elements stay apart:
    // "<p>A&amp;B</p><p>C</p>" gives " A&B  C " after the entity steps, and then "A&B C".
    return content.replaceAll("<[^>]*>", " ")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replaceAll("\\s+", " ")
        .trim();
  }
}
