/*
 * Stand-in for the game's servers: the RSQL filter of the REST API ("filter=" of /data/{type}),
 * parsed and evaluated over the stand-in's resources. Comparisons: ==, != (a * in the value is a
 * wildcard, matched without case), =in=, =out=, =gt=, =ge=, =lt=, =le= (and <, <=, >, >=),
 * =isnull=, =ex=, =isempty=, =ini=; ';' (and) binds tighter than ',' (or); parentheses group.
 * Values compare as numbers, booleans or instants when both sides read as such, else as text.
 */
package com.alnofen.stub;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Parses the filter in one pass by recursive descent: or() calls and(), which calls constraint(),
 * and all three share one cursor, pos, which only moves forward, so each Rsql instance serves a
 * single parse. A constraint reads a selector, an operator and its arguments, and comparison()
 * turns them into a predicate. At match time, store.values supplies the selector's values for a
 * resource, and most operators pass if any of those values passes. A test that throws
 * IllegalArgumentException counts as no match. Parse errors become 400 Http.Failure results that
 * carry the cursor position.
 */
final class Rsql {

  private final String text;
  private final DataStore store;
  private int pos;

  private Rsql(String text, DataStore store) {
    this.text = text;
    this.store = store;
  }

  /** The filter as a predicate; a filter that does not parse throws a 400 failure. */
  static Predicate<DataStore.Resource> parse(String filter, DataStore store) {
    if (filter == null || filter.isBlank()) {
      return resource -> true;
    }
    Rsql parser = new Rsql(filter, store);
    Predicate<DataStore.Resource> predicate = parser.or();
    parser.skipSpaces();
    if (parser.pos != filter.length()) {
      throw parser.error("unexpected '" + filter.charAt(parser.pos) + "'");
    }
    return predicate;
  }

  private Predicate<DataStore.Resource> or() {
    Predicate<DataStore.Resource> result = and();
    while (peek(',') || peekWord("or")) {
      result = result.or(and());
    }
    return result;
  }

  private Predicate<DataStore.Resource> and() {
    Predicate<DataStore.Resource> result = constraint();
    while (peek(';') || peekWord("and")) {
      result = result.and(constraint());
    }
    return result;
  }

  private Predicate<DataStore.Resource> constraint() {
    skipSpaces();
    if (peek('(')) {
      Predicate<DataStore.Resource> inner = or();
      skipSpaces();
      if (!peek(')')) {
        throw error("missing ')'");
      }
      return inner;
    }
    String selector = readWhile(c -> !isReserved(c) && c != '=' && c != '!' && c != '<' && c != '>');
    if (selector.isEmpty()) {
      throw error("expected a field name");
    }
    String operator = operator();
    List<String> arguments = arguments();
    return comparison(selector, operator, arguments);
  }

  private String operator() {
    skipSpaces();
    String[] plain = {"==", "!=", "<=", ">=", "<", ">"};
    for (String candidate : plain) {
      if (text.startsWith(candidate, pos)) {
        pos += candidate.length();
        return switch (candidate) {
          case "<=" -> "=le=";
          case ">=" -> "=ge=";
          case "<" -> "=lt=";
          case ">" -> "=gt=";
          default -> candidate;
        };
      }
    }
    if (pos < text.length() && text.charAt(pos) == '=') {
      int end = text.indexOf('=', pos + 1);
      if (end > pos + 1) {
        String operator = text.substring(pos, end + 1);
        pos = end + 1;
        return operator.toLowerCase(Locale.ROOT);
      }
    }
    throw error("expected a comparison operator");
  }

  private List<String> arguments() {
    skipSpaces();
    List<String> values = new ArrayList<>();
    if (peek('(')) {
      do {
        skipSpaces();
        values.add(value());
        skipSpaces();
      } while (peek(','));
      if (!peek(')')) {
        throw error("missing ')' after the values");
      }
    } else {
      values.add(value());
    }
    return values;
  }

  private String value() {
    if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
      char quote = text.charAt(pos++);
      StringBuilder value = new StringBuilder();
      while (pos < text.length() && text.charAt(pos) != quote) {
        char c = text.charAt(pos++);
        if (c == '\\' && pos < text.length()) {
          c = text.charAt(pos++);
        }
        value.append(c);
      }
      if (pos >= text.length()) {
        throw error("unterminated quoted value");
      }
      pos++;
      return value.toString();
    }
    String value = readWhile(c -> !isReserved(c));
    if (value.isEmpty()) {
      throw error("expected a value");
    }
    return value;
  }

  private Predicate<DataStore.Resource> comparison(String selector, String operator, List<String> args) {
    String arg = args.getFirst();
    return switch (operator) {
      case "==" -> resource -> anyValue(resource, selector, value -> matches(value, arg, false));
      case "=ini=" -> resource -> anyValue(resource, selector, value -> matches(value, arg, true));
      case "!=" -> resource -> !anyValue(resource, selector, value -> matches(value, arg, false));
      case "=in=" -> resource -> anyValue(resource, selector, value -> args.stream().anyMatch(a -> matches(value, a, false)));
      case "=out=" -> resource -> !anyValue(resource, selector, value -> args.stream().anyMatch(a -> matches(value, a, false)));
      case "=gt=" -> resource -> anyValue(resource, selector, value -> compare(value, arg) > 0);
      case "=ge=" -> resource -> anyValue(resource, selector, value -> compare(value, arg) >= 0);
      case "=lt=" -> resource -> anyValue(resource, selector, value -> compare(value, arg) < 0);
      case "=le=" -> resource -> anyValue(resource, selector, value -> compare(value, arg) <= 0);
      case "=isnull=" -> resource -> Boolean.parseBoolean(arg) != anyValue(resource, selector, value -> !value.isNull());
      case "=ex=" -> resource -> Boolean.parseBoolean(arg) == anyValue(resource, selector, value -> !value.isNull());
      case "=isempty=" -> resource -> Boolean.parseBoolean(arg) == store.values(resource, selector).isEmpty();
      default -> throw error("unknown operator " + operator);
    };
  }

  private boolean anyValue(DataStore.Resource resource, String selector, Predicate<JsonNode> test) {
    return store.values(resource, selector).stream().filter(value -> value != null && !value.isMissingNode()).anyMatch(value -> {
      try {
        return test.test(value);
      } catch (IllegalArgumentException e) {
        return false;
      }
    });
  }

  private static boolean matches(JsonNode value, String arg, boolean ignoreCase) {
    if (value.isNull()) {
      return "null".equals(arg);
    }
    if (arg.contains("*") && value.isValueNode()) {
      String regex = "\\Q" + arg.replace("*", "\\E.*\\Q") + "\\E";
      return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value.asText()).matches();
    }
    if (value.isNumber() || value.isBoolean() || temporal(value.asText()) != null) {
      try {
        return compare(value, arg) == 0;
      } catch (IllegalArgumentException e) {
        return false;
      }
    }
    return ignoreCase ? value.asText().equalsIgnoreCase(arg) : value.asText().equals(arg);
  }

  /** Compares a stored value with a filter value: numbers, booleans, instants, then text. */
  static int compare(JsonNode value, String arg) {
    if (value.isNumber() || value.isTextual() && isNumber(value.asText()) && isNumber(arg)) {
      if (!isNumber(arg)) {
        throw new IllegalArgumentException("not a number: " + arg);
      }
      return Double.compare(value.asDouble(), Double.parseDouble(arg));
    }
    if (value.isBoolean()) {
      return Boolean.compare(value.asBoolean(), Boolean.parseBoolean(arg));
    }
    Instant left = temporal(value.asText());
    Instant right = temporal(arg);
    if (left != null && right != null) {
      return left.compareTo(right);
    }
    return value.asText().compareTo(arg);
  }

  static boolean isNumber(String text) {
    try {
      Double.parseDouble(text);
      return !text.isBlank();
    } catch (NumberFormatException e) {
      return false;
    }
  }

  static Instant temporal(String text) {
    if (text == null || text.length() < 10 || !Character.isDigit(text.charAt(0))) {
      return null;
    }
    try {
      return OffsetDateTime.parse(text).toInstant();
    } catch (RuntimeException ignored) {
      // try the next form
    }
    try {
      return Instant.parse(text);
    } catch (RuntimeException ignored) {
      // try the next form
    }
    try {
      return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
    } catch (RuntimeException ignored) {
      // try the next form
    }
    try {
      return LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC);
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static boolean isReserved(int c) {
    return c == '(' || c == ')' || c == ';' || c == ',' || c == '"' || c == '\'' || Character.isWhitespace(c);
  }

  private boolean peek(char c) {
    skipSpaces();
    if (pos < text.length() && text.charAt(pos) == c) {
      pos++;
      return true;
    }
    return false;
  }

  private boolean peekWord(String word) {
    skipSpaces();
    int end = pos + word.length();
    if (text.regionMatches(true, pos, word, 0, word.length()) && end < text.length() && Character.isWhitespace(text.charAt(end))) {
      pos = end;
      return true;
    }
    return false;
  }

  private void skipSpaces() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
  }

  private String readWhile(java.util.function.IntPredicate accept) {
    int start = pos;
    while (pos < text.length() && accept.test(text.charAt(pos))) {
      pos++;
    }
    return text.substring(start, pos);
  }

  private Http.Failure error(String message) {
    return new Http.Failure(400, "Invalid filter at " + pos + ": " + message + " in " + text);
  }
}
