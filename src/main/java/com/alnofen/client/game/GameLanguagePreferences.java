/*
 * Rewrites a Lua-style preferences text so that the game language is set to a given lowercase
 * code, editing the text in place by character offsets instead of regenerating it. A small
 * tokenizer splits the text into identifiers, quoted or long-bracket strings and single-character
 * tokens, skipping comments. The update pass walks those tokens while tracking brace depth,
 * collects replacements and insertions as edits, then applies them from the end of the text
 * backwards. Both public entry points hand a content transformation to GamePreferencesFile.update
 * and are static synchronized, so calls through this class run one at a time. applyAndResolve
 * first reads the gap markers to choose the code to write, then updates with marker handling.
 */
package com.alnofen.client.game;

import com.alnofen.client.preferences.ForgedAlliancePrefs;
import com.alnofen.client.util.GamePreferencesFile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class GameLanguagePreferences {
    private GameLanguagePreferences() {
    }

    /**
     * Writes the code without touching gap markers; an invalid code surfaces as
     * IllegalArgumentException thrown from inside the transformation.
     */
    public static synchronized void apply(Path file, String code) throws IOException {
        GamePreferencesFile.update(file, current -> update(current, code));
    }

    public static synchronized String applyAndResolve(Path file, String code) throws IOException {
        // A one-element array lets the lambda hand the resolved code back out; if the lambda never
        // runs, the requested code is returned unchanged.
        String[] selected = {code};
        GamePreferencesFile.update(file, current -> {
            selected[0] = resolveSelection(current, code);
            // Marker handling is enabled only when the resolved code matches the code of some
            // ForgedAlliancePrefs.GameLanguage constant.
            boolean representedByLauncher = Arrays.stream(ForgedAlliancePrefs.GameLanguage.values())
                    .anyMatch(language -> language.getCode().equals(selected[0]));
            return update(current, selected[0], representedByLauncher);
        });
        return selected[0];
    }

    /**
     * Returns the game's own choice when the launcher marker still equals the requested code,
     * otherwise the requested code.
     */
    static String resolveSelection(String content, String requested) throws IOException {
        List<Token> tokens = tokenize(content);
        String launcherLanguage = null;
        String gameLanguage = null;
        int depth = 0;
        for (int index = 0; index < tokens.size(); index++) {
            Token token = tokens.get(index);
            // Only a top-level options_overrides assigned a table counts; the inner scan leaves
            // index alone, so the outer loop revisits those tokens, but at depth above zero they
            // cannot match again.
            if (depth == 0
                    && token.text.equals("options_overrides")
                    && assignment(tokens, index)
                    && tokens.get(index + 2).text.equals("{")) {
                int overrideDepth = 1;
                for (int cursor = index + 3; cursor < tokens.size() && overrideDepth > 0; cursor++) {
                    Token field = tokens.get(cursor);
                    // Only direct fields of the table are read; fields of nested tables are
                    // ignored.
                    if (overrideDepth == 1 && assignment(tokens, cursor)) {
                        String value = tokens.get(cursor + 2).text;
                        // Only a quoted value of two or three lowercase letters is taken; nil,
                        // long strings and other values leave the variables as they were, and a
                        // later table overrides an earlier one.
                        if (value.matches("['\"][a-z]{2,3}['\"]")) {
                            String language = value.substring(1, value.length() - 1);
                            if (field.text.equals("gap_language_launcher")) {
                                launcherLanguage = language;
                            }
                            if (field.text.equals("gap_language_choice")) {
                                gameLanguage = language;
                            }
                        }
                    }
                    if (field.text.equals("{")) {
                        overrideDepth++;
                    }
                    if (field.text.equals("}")) {
                        overrideDepth--;
                    }
                }
            }

            if (token.text.equals("{")) {
                depth++;
            }
            if (token.text.equals("}")) {
                depth--;
            }
        }

        // With launcher 'en', choice 'de' and a request for "en", this returns "de"; a request for
        // "fr", or a missing choice, returns the request.
        return requested.equals(launcherLanguage) && gameLanguage != null ? gameLanguage : requested;
    }

    static String update(String content, String code) throws IOException {
        return update(content, code, false);
    }

    /**
     * When acknowledgeGameChoice is set, the launcher marker is also set to the code and the
     * choice marker is cleared to nil, or added where missing.
     */
    private static String update(String content, String code, boolean acknowledgeGameChoice) throws IOException {
        // Checked before any parsing, so a bad code fails even on unparseable content.
        if (code == null || !code.matches("[a-z]{2,3}")) {
            throw new IllegalArgumentException("Invalid game language");
        }

        List<Token> tokens = tokenize(content);
        List<Edit> edits = new ArrayList<>();
        String quotedCode = "'" + code + "'";
        // Inserted lines reuse the file's convention: CRLF if any occurs, a lone CR only when no
        // LF appears at all, otherwise LF.
        String lineSeparator = content.contains("\r\n") ? "\r\n"
                : content.contains("\r") && !content.contains("\n") ? "\r" : "\n";
        boolean hasOverrides = false;
        int depth = 0;
        // Holds the start offsets of currently open braces, so an unclosed table is reported at
        // the innermost open brace.
        ArrayDeque<Integer> campaignTables = new ArrayDeque<>();

        for (int index = 0; index < tokens.size(); index++) {
            Token token = tokens.get(index);
            // Matched at any depth; non-string values are left as they are.
            if (token.text.equals("selectedlanguage") && assignment(tokens, index)) {
                Token value = tokens.get(index + 2);
                if (value.string) {
                    edits.add(new Edit(value.start, value.end, quotedCode));
                }
            }

            if (depth == 0 && token.text.equals("options_overrides") && assignment(tokens, index)) {
                Token open = tokens.get(index + 2);
                if (!open.text.equals("{")) {
                    throw new IOException("Unsupported options_overrides preference");
                }
                hasOverrides = true;
                int overrideDepth = 1;
                boolean hasLanguage = false;
                boolean hasLauncherLanguage = false;
                boolean hasGameChoice = false;
                for (int cursor = index + 3; cursor < tokens.size() && overrideDepth > 0; cursor++) {
                    Token field = tokens.get(cursor);
                    // A number or other non-string value is rejected rather than overwritten; nil
                    // is replaced like a string.
                    if (overrideDepth == 1 && field.text.equals("language") && assignment(tokens, cursor)) {
                        Token value = tokens.get(cursor + 2);
                        if (!value.string && !value.text.equals("nil")) {
                            throw new IOException("Unsupported language preference");
                        }
                        edits.add(new Edit(value.start, value.end, quotedCode));
                        hasLanguage = true;
                    }
                    if (acknowledgeGameChoice
                            && overrideDepth == 1
                            && assignment(tokens, cursor)) {
                        Token value = tokens.get(cursor + 2);
                        if (field.text.equals("gap_language_launcher")
                                || field.text.equals("gap_language_choice")) {
                            if (!value.string && !value.text.equals("nil")) {
                                throw new IOException("Unsupported game language marker");
                            }
                            boolean launcherMarker = field.text.equals("gap_language_launcher");
                            // The launcher marker receives the new code and the game choice is
                            // reset to nil.
                            edits.add(new Edit(value.start, value.end, launcherMarker ? quotedCode : "nil"));
                            if (launcherMarker) {
                                hasLauncherLanguage = true;
                            } else {
                                hasGameChoice = true;
                            }
                        }
                    }
                    if (field.text.equals("{")) {
                        overrideDepth++;
                    }
                    if (field.text.equals("}")) {
                        overrideDepth--;
                    }
                }
                // Reached when the tokens run out inside the table, reported at its opening brace.
                if (overrideDepth != 0) {
                    throw invalidAt("Incomplete preferences table", content, open.start);
                }
                if (!hasLanguage) {
                    edits.add(new Edit(open.end, open.end,
                            lineSeparator + "    language = " + quotedCode + ',' + lineSeparator));
                }
                // Both insertions sit at the same offset just after the brace; because the sort
                // below is stable, the later-added marker text is applied last and so ends up
                // before the language line.
                if (acknowledgeGameChoice) {
                    String metadata = (!hasLauncherLanguage
                                    ? "    gap_language_launcher = " + quotedCode + ',' + lineSeparator : "")
                            + (!hasGameChoice
                                    ? "    gap_language_choice = nil," + lineSeparator : "");
                    if (!metadata.isEmpty()) {
                        edits.add(new Edit(open.end, open.end, lineSeparator + metadata));
                    }
                }
            }

            if (token.text.equals("{")) {
                depth++;
                campaignTables.push(token.start);
            }
            // Depth is checked before popping, so the stack is never popped while empty.
            if (token.text.equals("}") && --depth < 0) {
                throw invalidAt("Unbalanced preferences table", content, token.start);
            }
            if (token.text.equals("}")) {
                campaignTables.pop();
            }
        }
        if (depth != 0) {
            throw invalidAt("Incomplete preferences table", content, campaignTables.peek());
        }

        // For "profile = 1" and code "en" without markers this appends a new line, then
        // "options_overrides = {", "    language = 'en',", "}" and a final line break; the
        // separator is skipped when the text is empty or already ends in a line break.
        if (!hasOverrides) {
            String separator = content.isEmpty() || content.endsWith("\n") || content.endsWith("\r")
                    ? "" : lineSeparator;
            edits.add(new Edit(content.length(), content.length(),
                    separator + "options_overrides = {" + lineSeparator
                            + "    language = " + quotedCode + ',' + lineSeparator
                            + (acknowledgeGameChoice
                                    ? "    gap_language_launcher = " + quotedCode + ',' + lineSeparator : "")
                            + '}' + lineSeparator));
        }

        StringBuilder result = new StringBuilder(content);
        // Applying edits from the highest offset down keeps every earlier offset valid; List.sort
        // is stable, so edits with equal starts keep their insertion order.
        edits.sort(Comparator.comparingInt(Edit::start).reversed());
        for (Edit edit : edits) {
            result.replace(edit.start, edit.end, edit.value);
        }
        return result.toString();
    }

    /**
     * True only when the next token is "=" and a value token exists after it, so callers may read
     * index + 2 safely.
     */
    private static boolean assignment(List<Token> tokens, int index) {
        return index + 2 < tokens.size() && tokens.get(index + 1).text.equals("=");
    }

    /**
     * Offsets are into the original content, with end exclusive; string marks quoted and
     * long-bracket tokens.
     */
    private record Token(String text, int start, int end, boolean string) {
    }

    private record Edit(int start, int end, String value) {
    }

    private static IOException invalidAt(String message, String content, int position) {
        int line = 1, column = 1;
        for (int index = 0; index < position; index++) {
            char character = content.charAt(index);
            if (character == '\r' || character == '\n') {
                if (character == '\r' && index + 1 < position && content.charAt(index + 1) == '\n') {
                    index++;
                }
                line++;
                column = 1;
            } else {
                column++;
            }
        }
        return new IOException(message + " at line " + line + ", column " + column);
    }

    /**
     * Tokens cover only what the updater needs: identifiers, strings, and everything else as
     * single characters, so "12" becomes "1" and "2" and "==" becomes two "=" tokens.
     */
    private static List<Token> tokenize(String content) throws IOException {
        List<Token> tokens = new ArrayList<>();
        int index = 0;
        while (index < content.length()) {
            char character = content.charAt(index);
            if (Character.isWhitespace(character)) {
                index++;
                continue;
            }
            if (content.startsWith("--", index)) {
                // A comment opening with a long bracket runs to that bracket's terminator; any
                // other comment runs to the end of the line.
                int comment = longStringEnd(content, index + 2);
                if (comment >= 0) {
                    index = comment;
                    continue;
                }
                while (index < content.length()
                        && content.charAt(index) != '\n' && content.charAt(index) != '\r') {
                    index++;
                }
                continue;
            }

            int start = index;
            int longString = longStringEnd(content, index);
            boolean string = character == '\'' || character == '"' || longString >= 0;
            if (longString >= 0) {
                index = longString;
            } else if (character == '\'' || character == '"') {
                index++;
                boolean closed = false;
                while (index < content.length()) {
                    char next = content.charAt(index++);
                    // A backslash skips the following character, so an escaped quote does not
                    // close the string; an escape at the very end leaves it unclosed.
                    if (next == '\\') {
                        index++;
                    } else if (next == character) {
                        closed = true;
                        break;
                    }
                }
                if (!closed) {
                    throw invalidAt("Unterminated preference string", content, start);
                }
            } else if (Character.isLetter(character) || character == '_') {
                while (index < content.length()
                        && (Character.isLetterOrDigit(content.charAt(index)) || content.charAt(index) == '_')) {
                    index++;
                }
            } else {
                index++;
            }
            tokens.add(new Token(content.substring(start, index), start, index, string));
        }
        return tokens;
    }

    /**
     * Returns -1 unless start opens a long bracket; for "[==[abc]==]" at 0 the terminator "]==]"
     * is found at 7 and 11 is returned, the offset just past it.
     */
    private static int longStringEnd(String content, int start) throws IOException {
        if (start >= content.length() || content.charAt(start) != '[') {
            return -1;
        }
        int separator = start + 1;
        while (separator < content.length() && content.charAt(separator) == '=') {
            separator++;
        }
        if (separator >= content.length() || content.charAt(separator) != '[') {
            return -1;
        }
        int equals = separator - start - 1;
        String terminator = "]" + "=".repeat(equals) + "]";
        int end = content.indexOf(terminator, separator + 1);
        if (end < 0) {
            throw invalidAt("Unterminated preference long string", content, start);
        }
        return end + terminator.length();
    }
}
