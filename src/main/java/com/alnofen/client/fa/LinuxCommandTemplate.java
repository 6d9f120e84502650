/*
 * Wraps a launch command in a user-supplied Linux command template. wrap splits the template into
 * words much like a shell would, checks that exactly one word is the bare %s placeholder, and
 * splices the whole command list in its place, so the command's arguments stay separate and are
 * never re-split.
 */
package com.alnofen.client.fa;

import java.util.ArrayList;
import java.util.List;

public final class LinuxCommandTemplate {
    private LinuxCommandTemplate() {
    }

    /**
     * A null or blank template returns an unmodifiable copy of the command unchanged.
     */
    public static List<String> wrap(String template, List<String> command) {
        if (template == null || template.isBlank()) {
            return List.copyOf(command);
        }

        // Split the template into shell-like words, honouring quotes and backslash escapes
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        char quote = 0;
        boolean escaping = false;
        // Tracks words apart from the builder so that a quoted empty string such as '' still
        // becomes an empty word.
        boolean inWord = false;
        for (char character : template.toCharArray()) {
            if (escaping) {
                word.append(character);
                escaping = false;
                inWord = true;
            } else if (character == '\\' && quote != '\'') {
                escaping = true;
                inWord = true;
            } else if (quote != 0) {
                if (character == quote) {
                    quote = 0;
                } else {
                    word.append(character);
                }
            } else if (character == '\'' || character == '"') {
                quote = character;
                inWord = true;
            } else if (Character.isWhitespace(character)) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(character);
                inWord = true;
            }
        }
        if (quote != 0 || escaping) {
            throw new IllegalArgumentException("Unclosed quote in Linux launch command");
        }
        if (inWord) {
            words.add(word.toString());
        }

        // Example: template "env X=1 %s" with command [game, -x] yields [env, X=1, game, -x]; a
        // word such as --run=%s is rejected.
        if (words.stream().filter("%s"::equals).count() != 1
                || words.stream().anyMatch(value -> value.contains("%s") && !value.equals("%s"))) {
            throw new IllegalArgumentException("Linux launch command must contain one standalone %s");
        }
        List<String> result = new ArrayList<>();
        for (String value : words) {
            if (value.equals("%s")) {
                result.addAll(command);
            } else {
                result.add(value);
            }
        }
        if (result.isEmpty() || result.get(0).isBlank()) {
            throw new IllegalArgumentException("Empty Linux launch command");
        }
        return result;
    }
}
