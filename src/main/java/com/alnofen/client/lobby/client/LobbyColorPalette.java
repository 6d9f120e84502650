/*
 * Holds a versioned, immutable list of numbered colors, each with an access level that decides
 * which group roles may pick it. parse builds a palette from a loosely typed map, falls back to
 * the built-in LEGACY palette on null and throws on anything malformed. colorHex and allowed look
 * colors up by 1-based id.
 */
package com.alnofen.client.lobby.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public record LobbyColorPalette(String version, List<Entry> colors) {
    public record Entry(int id, String color, String access) {
        /**
         * The role is lowercased with Locale.ROOT, so "Mod" matches "mod" in PREMIUM_ROLES; null
         * becomes "" and passes only public entries; an unknown access value allows no one.
         */
        public boolean allowed(String groupRole) {
            String role = groupRole == null ? "" : groupRole.toLowerCase(Locale.ROOT);
            return switch (access) {
                case "public" -> true;
                case "premium" -> PREMIUM_ROLES.contains(role);
                case "admin" -> "admin".equals(role);
                default -> false;
            };
        }
    }

    public LobbyColorPalette {
        // List.copyOf makes the list unmodifiable and throws on a null list or null entries.
        colors = List.copyOf(colors);
    }

    private static final Set<String> PREMIUM_ROLES = Set.of("admin", "mod", "bal", "yt", "bs");

    public static final LobbyColorPalette LEGACY = legacy();

    private static LobbyColorPalette legacy() {
        String[] hex = {
                "e80a0a", "7c0000", "ff873e", "914805", "a79602", "fafa00", "adff77", "40bf40",
                "257100", "2f4f4f", "3d66e2", "3544c9", "9e18d3", "9161ff", "66ffcc", "ffffff",
                "616d7e", "ff88ff", "ec0bec", "26018b", "ffbf00", "00bfff", "26ff00", "ff5e00",
                "ff004c", "09498a", "ff009d", "660066", "00ffaa"
        };
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < hex.length; i++) {
            // Ids run from 1 to 29; the first 19 colors are public and ids 20 onward are premium.
            entries.add(new Entry(i + 1, "#" + hex[i], i < 19 ? "public" : "premium"));
        }
        return new LobbyColorPalette("legacy-29", entries);
    }

    public static LobbyColorPalette parse(Object value) {
        if (value == null) {
            return LEGACY;
        }
        if (!(value instanceof Map<?, ?> palette)
                || !(palette.get("version") instanceof String version) || version.isBlank()
                || !(palette.get("colors") instanceof List<?> raw) || raw.isEmpty() || raw.size() > 256) {
            throw new IllegalArgumentException("Invalid lobby color palette");
        }
        List<Entry> entries = new ArrayList<>();
        for (Object item : raw) {
            // Ids must run 1, 2, 3 in order and are compared as doubles, so 2.0 passes but 2.5
            // fails; a color must be # plus six hex digits and is stored lowercased.
            if (!(item instanceof Map<?, ?> entry)
                    || !(entry.get("id") instanceof Number id) || id.doubleValue() != entries.size() + 1
                    || !(entry.get("color") instanceof String color) || !color.matches("#[0-9a-fA-F]{6}")
                    || !(entry.get("access") instanceof String access)
                    || !Set.of("public", "premium", "admin").contains(access)) {
                throw new IllegalArgumentException("Invalid lobby color entry");
            }
            entries.add(new Entry(id.intValue(), color.toLowerCase(Locale.ROOT), access));
        }
        return new LobbyColorPalette(version, entries);
    }

    public String colorHex(int color) {
        // Out-of-range ids, including 0, fall back to gray.
        return color >= 1 && color <= colors.size() ? colors.get(color - 1).color() : "#888888";
    }

    public boolean allowed(int color, String role) {
        return color >= 1 && color <= colors.size() && colors.get(color - 1).allowed(role);
    }
}
