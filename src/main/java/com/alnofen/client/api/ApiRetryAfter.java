/*
 * Turns a failed API call into a pause before a retry. waitFor walks the cause chain to the first
 * 429 or 503 response and delays by that response's Retry-After header. parse converts the header
 * into a Duration from zero to sixty seconds. The returned Mono completes after the delay, or at
 * once when there is nothing to wait for.
 */
package com.alnofen.client.api;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

/**
 * Interprets Retry-After headers of 429 and 503 responses. Both delta-seconds and HTTP-dates are honoured;
 * larger hints are capped at {@link #MAX_DELAY}.
 */
final class ApiRetryAfter {

  private static final Duration MAX_DELAY = Duration.ofSeconds(60);

  private ApiRetryAfter() {
  }

  static Mono<Void> waitFor(Throwable failure) {
    // Deferring reads Instant.now() when the Mono is subscribed rather than when waitFor is
    // called.
    return Mono.defer(() -> {
      Throwable error = failure;
      while (error != null) {
        if (error instanceof WebClientResponseException response
            && (response.getRawStatusCode() == 429 || response.getRawStatusCode() == 503)) {
          Duration delay = parse(response.getHeaders().getFirst("Retry-After"), Instant.now());
          return delay.isZero() ? Mono.empty() : Mono.delay(delay).then();
        }
        error = error.getCause();
      }
      return Mono.empty();
    });
  }

  static Duration parse(String value, Instant now) {
    if (value == null || value.isBlank()) {
      return Duration.ZERO;
    }
    try {
      String trimmed = value.trim();
      // An all-digit value is delta-seconds, so "120" becomes 120 s and is then capped to 60.
      // Anything else, including "+5", is parsed as an RFC 1123 date relative to now.
      Duration delay = trimmed.chars().allMatch(Character::isDigit)
          ? Duration.ofSeconds(Long.parseLong(trimmed))
          : Duration.between(now, ZonedDateTime.parse(trimmed, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
      // A date already in the past yields a negative span, which means no wait.
      if (delay.isNegative()) {
        return Duration.ZERO;
      }
      return delay.compareTo(MAX_DELAY) > 0 ? MAX_DELAY : delay;
    } catch (NumberFormatException | DateTimeParseException | ArithmeticException ignored) {
      return Duration.ZERO;
    }
  }
}
