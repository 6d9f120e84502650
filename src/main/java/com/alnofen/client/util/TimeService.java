/*
 * Formats instants in the system's default time zone with the user's locale from I18n. Durations
 * use message keys that receive their largest units.
 */
package com.alnofen.client.util;

import com.alnofen.client.i18n.I18n;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.Temporal;

/** Formats times and durations in the user's language and time zone. */
@Service
@RequiredArgsConstructor
public class TimeService {

  private final I18n i18n;

  /** The time of day, short ("14:05"); empty for null. */
  public String asShortTime(Temporal temporal) {
    if (temporal == null) {
      return "";
    }
    // The format follows the locale, so the same time may appear as "14:05" or "2:05 PM".
    return DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(i18n.getUserSpecificLocale())
        .format(toLocal(temporal));
  }

  /** Date and time, medium length; empty for null. */
  public String asDateTime(Temporal temporal) {
    if (temporal == null) {
      return "";
    }
    return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(i18n.getUserSpecificLocale()).format(toLocal(temporal));
  }

  /** A duration in its largest units only: "2h 5m", "5m", "30s". */
  public String shortDurationWithoutPrecision(Duration duration) {
    if (duration == null) {
      return "";
    }
    // toHours is the total, so days are counted as hours: 26 h 5 m 30 s gives 26 hours and 5
    // minutes, and the seconds are dropped.
    long hours = duration.toHours();
    int minutes = duration.toMinutesPart();
    // Once there is at least one hour the hour form is used even when the minutes are 0, such as
    // "3h 0m".
    if (hours > 0) {
      return i18n.get("duration.hourMinutes", hours, minutes);
    }
    if (minutes > 0) {
      return i18n.get("duration.minutes", minutes);
    }
    // Below one minute only the seconds part is shown; 45.7 seconds shows as 45.
    return i18n.get("duration.seconds", duration.toSecondsPart());
  }

  private static java.time.ZonedDateTime toLocal(Temporal temporal) {
    // Any type other than OffsetDateTime must carry an instant; a LocalDateTime makes Instant.from
    // throw DateTimeException.
    Instant instant = temporal instanceof OffsetDateTime offsetDateTime ? offsetDateTime.toInstant() : Instant.from(temporal);
    return instant.atZone(ZoneId.systemDefault());
  }
}
