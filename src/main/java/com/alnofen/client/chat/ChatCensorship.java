/*
 * Masks profane words in chat text with asterisks, using a JSON dictionary of roots, whole words,
 * letter substitutions and safe prefixes that is read once when the class initialises. mask splits
 * the text on whitespace, trims each token to its word core and normalises it with canonical,
 * which maps look-alike characters, drops separators and collapses repeated letters. It first
 * tries to join a token with short following tokens to catch words spelled out with spaces, and
 * otherwise checks the token alone with profane. Tokens that look like links, mentions, tags or
 * commands are never masked.
 */
package com.alnofen.client.chat;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatCensorship {

  private record Dictionary(List<String> roots, List<String> whole, Map<String, String> letters, List<String> safe) {}

  private static final Dictionary WORDS;
  private static final Set<String> SAFE;
  private static final Pattern TOKENS = Pattern.compile("\\S+");
  private static final Pattern REPEATS = Pattern.compile("([a-xz])\\1+");

  static {
    // A read or parse failure becomes ExceptionInInitializerError, so the class fails to load
    // instead of running with no dictionary.
    try (InputStream input = ChatCensorship.class.getResourceAsStream("/chat/censorship.json")) {
      WORDS = new ObjectMapper().readValue(input, Dictionary.class);
      // A null safe list is treated as empty.
      SAFE = new HashSet<>(WORDS.safe() == null ? List.of() : WORDS.safe());
    } catch (Exception error) {
      throw new ExceptionInInitializerError(error);
    }
  }

  private ChatCensorship() {}

  private record Token(int start, int end, String text, String core, String canonical, int length, boolean protectedText) {}

  public static String mask(String text, boolean enabled) {
    return enabled ? mask(text) : text;
  }

  public static String mask(String text) {
    if (text == null || text.isEmpty()) return text;
    ArrayList<Token> tokens = new ArrayList<>();
    Matcher token = TOKENS.matcher(text);
    while (token.find()) {
      String value = token.group();
      // start and end skip leading and trailing non-word code points, so "(word!)" has the core
      // "word".
      int start = 0;
      int end = value.length();
      while (start < end && !word(value.codePointAt(start))) start += Character.charCount(value.codePointAt(start));
      while (end > start && !word(value.codePointBefore(end))) end -= Character.charCount(value.codePointBefore(end));
      String core = value.substring(start, end);
      boolean protect = value.contains("://") || value.contains("matrix:") || value.contains("www.") || value.contains("@")
          || value.contains("<") || value.contains(">") || value.startsWith("#") || value.startsWith("!");
      // Counts only the characters that canonical keeps as letters, so the run of asterisks
      // matches the visible letters: "a.b-c" gives 3.
      int length = (int) core.codePoints().filter(c -> c != '.' && c != '_' && c != '-' && c != 0xad && (c < 0x2000 || c > 0x206f) && c < 0x10000).count();
      tokens.add(new Token(token.start(), token.end(), value, core, canonical(core), length, protect));
    }

    StringBuilder result = new StringBuilder();
    int position = 0;
    for (int index = 0; index < tokens.size(); index++) {
      Token centre = tokens.get(index);
      // Copies the whitespace between the previous output position and this token unchanged.
      result.append(text, position, centre.start());
      int end = -1;
      int length = 0;
      // Tries joining up to 8 following tokens, shortest first, to catch words split by spaces. A
      // longer token that already starts a listed word is left to the single-token check.
      if (joinable(centre) && (centre.length() <= 3 || !prefix(centre.canonical()))) {
        for (int count = 2; count <= Math.min(8, tokens.size() - index); count++) {
          StringBuilder union = new StringBuilder();
          int tokenLength = 0;
          int previous = 0;
          boolean valid = true;
          for (int part = index; part < index + count; part++) {
            Token candidate = tokens.get(part);
            if (!joinable(candidate)) { valid = false; break; }
            // previous holds the union length before the last token, so the check below can test
            // the join without its last token.
            previous = union.length();
            union.append(candidate.canonical());
            tokenLength += candidate.length();
          }
          String joined = collapse(union.toString());
          // A join is accepted only if it is at most 16 characters, its collapsed form starts a
          // listed word, and it is either a whole listed word or the join without its last token
          // did not already match.
          if (valid && union.length() <= 16 && prefix(joined)
              && (WORDS.whole().contains(joined) || !prefix(collapse(union.substring(0, previous))))) {
            end = index + count - 1;
            length = tokenLength;
            break;
          }
        }
      }
      if (end >= 0) {
        // The whole span, including the spaces between the joined tokens, becomes asterisks equal
        // in number to the summed token lengths.
        result.append("*".repeat(length));
        position = tokens.get(end).end();
        // The loop increment then moves past the last joined token.
        index = end;
      } else {
        boolean forbidden = !centre.protectedText() && profane(centre.canonical());
        // The trimmed prefix has no word characters and a non-empty core starts with one, so
        // indexOf returns the trim offset and only the core becomes asterisks.
        int core = centre.text().indexOf(centre.core());
        result.append(forbidden
            ? centre.text().substring(0, core) + "*".repeat(centre.length()) + centre.text().substring(core + centre.core().length())
            : centre.text());
        position = centre.end();
      }
    }
    return result.append(text, position, text.length()).toString();
  }

  private static boolean word(int value) {
    // Every code point at or above 0x80 counts as a word character.
    return Character.isLetterOrDigit(value) || value == '_' || value >= 0x80;
  }

  private static boolean joinable(Token value) {
    // Only unprotected tokens with 1 to 5 code points can take part in a join.
    return !value.protectedText() && !value.core().isEmpty()
        && value.core().codePointCount(0, value.core().length()) <= 5;
  }

  private static boolean prefix(String value) {
    if (isSafe(value)) return false;
    return WORDS.whole().contains(value) || WORDS.roots().stream().anyMatch(value::startsWith);
  }

  private static boolean profane(String value) {
    if (isSafe(value)) return false;
    if (WORDS.whole().contains(value)) return true;
    for (String root : WORDS.roots()) {
      int index = value.indexOf(root);
      // A root counts only at the start or after a character outside a–z, so a root that follows a
      // lowercase letter does not match.
      if (index >= 0 && (index == 0 || value.charAt(index - 1) < 'a' || value.charAt(index - 1) > 'z')) return true;
    }
    return false;
  }

  private static boolean isSafe(String value) {
    // Safe entries are prefixes and override both whole words and roots.
    return SAFE.stream().anyMatch(value::startsWith);
  }

  private static String collapse(String value) {
    // Runs of one letter from a–x or z shrink to a single letter, so "aaab" becomes "ab"; y and
    // digits are not collapsed.
    return REPEATS.matcher(value).replaceAll("$1");
  }

  private static String canonical(String text) {
    StringBuilder result = new StringBuilder();
    int[] chars = text.toLowerCase(Locale.ROOT).codePoints().toArray();
    for (int index = 0; index < chars.length; index++) {
      int code = chars[index];
      String mapped = WORDS.letters().get(new String(Character.toChars(code)));
      // "ph" becomes "f" and consumes both characters, ahead of the letters map.
      if (code == 'p' && index + 1 < chars.length && chars[index + 1] == 'h') {
        result.append('f');
        index++;
      } else if (mapped != null) {
        result.append(mapped);
      } else if (code == '.' || code == '_' || code == '-' || code == 0xad || (code >= 0x2000 && code <= 0x206f) || code >= 0x10000) {
        continue;
      } else if (code < 0x80 && !Character.isLetterOrDigit(code) && code != '@') {
        continue;
      } else {
        // The fixed substitutions apply only to code points that the letters map does not cover.
        result.appendCodePoint(switch (code) {
          case '1' -> 'i';
          case '3' -> 'e';
          case '4', '@' -> 'a';
          case '0' -> 'o';
          case 'x' -> 'h';
          case '6' -> 'b';
          default -> code;
        });
      }
    }
    // Collapsing after the mapping merges repeats that the substitutions created, such as "0o"
    // becoming "o".
    return collapse(result.toString());
  }
}
