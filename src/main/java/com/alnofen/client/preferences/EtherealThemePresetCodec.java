package com.alnofen.client.preferences;

import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;

import javafx.scene.paint.Color;

/**
 * Packs the five editable Ethereal theme colors into a hex paste string.
 * <p>
 * <b>EF1</b> (legacy): 16 raw bytes — panel, text, shell, accent.
 * <br>Text body (32 hex nibbles): panel RGBA (8), text RGBA (8), shell RGBA (8), accent RGBA (8).
 * <p>
 * <b>EF2</b> (current): 20 raw bytes — panel, text, playSurface, windowBackdrop, accent.
 * <br>Text body (40 hex nibbles): each role RGBA (8) in order above.
 * <p>
 * When importing EF1, the <em>shell</em> slot is used for both {@code playSurface} and {@code windowBackdrop}.
 */
public final class EtherealThemePresetCodec {

    public static final String VERSION_1_PREFIX = "EF1";
    public static final String VERSION_2_PREFIX = "EF2";

    private static final HexFormat HEX = HexFormat.of();

    private EtherealThemePresetCodec() {}

    public static String encode(
            Color panel, Color text, Color playSurface, Color windowBackdrop, Color accent) {
        byte[] buf = new byte[20];
        putRgba(panel, buf, 0);
        putRgba(text, buf, 4);
        putRgba(playSurface, buf, 8);
        putRgba(windowBackdrop, buf, 12);
        putRgba(accent, buf, 16);
        // Output is always EF2: 20 bytes become 40 uppercase hex characters, plus the prefix,
        // giving 43 characters.
        return VERSION_2_PREFIX + HEX.formatHex(buf).toUpperCase(Locale.ROOT);
    }

    /**
     * Accepts {@code EF2…} (40 hex chars after prefix), {@code EF1…} (32 hex chars after prefix),
     * a raw 40-char body (EF2), or a raw 32-char body (EF1, shell maps to both
     * playSurface and windowBackdrop). Spaces, {@code -}, and {@code _} are ignored; letter case does not matter.
     */
    public static Optional<EtherealThemePreset> decode(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        // Separators are removed anywhere in the string. trim then removes only leading and
        // trailing whitespace, so a tab or newline in the middle makes decoding fail.
        String compact = raw.replace(" ", "").replace("-", "").replace("_", "").trim();
        if (compact.isEmpty()) {
            return Optional.empty();
        }
        String upper = compact.toUpperCase(Locale.ROOT);
        if (upper.startsWith(VERSION_2_PREFIX)) {
            return decodeV2(upper.substring(VERSION_2_PREFIX.length()));
        }
        if (upper.startsWith(VERSION_1_PREFIX)) {
            return decodeV1(upper.substring(VERSION_1_PREFIX.length()));
        }
        // 40 characters is 20 bytes, five RGBA colors. 32 characters is 16 bytes, the four EF1
        // colors.
        if (upper.length() == 40 && isHex(upper)) {
            return decodeV2(upper);
        }
        if (upper.length() == 32 && isHex(upper)) {
            return decodeV1(upper);
        }
        return Optional.empty();
    }

    private static Optional<EtherealThemePreset> decodeV2(String hex) {
        // Input with a prefix reaches this point unchecked, so the length and the characters are
        // validated here.
        if (hex.length() != 40 || !isHex(hex)) {
            return Optional.empty();
        }
        byte[] buf;
        try {
            buf = HEX.parseHex(hex);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        if (buf.length != 20) {
            return Optional.empty();
        }
        return Optional.of(new EtherealThemePreset(
                readRgba(buf, 0),
                readRgba(buf, 4),
                readRgba(buf, 8),
                readRgba(buf, 12),
                readRgba(buf, 16)));
    }

    private static Optional<EtherealThemePreset> decodeV1(String hex) {
        if (hex.length() != 32 || !isHex(hex)) {
            return Optional.empty();
        }
        byte[] buf;
        try {
            buf = HEX.parseHex(hex);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        if (buf.length != 16) {
            return Optional.empty();
        }
        // In EF1 offset 8 holds the shell color, which fills both playSurface and windowBackdrop.
        Color playSurface = readRgba(buf, 8);
        Color accent = readRgba(buf, 12);
        return Optional.of(new EtherealThemePreset(
                readRgba(buf, 0),
                readRgba(buf, 4),
                playSurface,
                playSurface,
                accent));
    }

    private static boolean isHex(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only uppercase hex is accepted; decode uppercases its input before calling this.
            if ((c < '0' || c > '9') && (c < 'A' || c > 'F')) {
                return false;
            }
        }
        return true;
    }

    private static void putRgba(Color c, byte[] buf, int off) {
        // Each channel runs from 0 to 1 and is scaled to a byte, for example 0.5 gives 127.5,
        // which rounds to 128 (0x80).
        buf[off] = (byte) (Math.round(c.getRed() * 255.0) & 0xff);
        buf[off + 1] = (byte) (Math.round(c.getGreen() * 255.0) & 0xff);
        buf[off + 2] = (byte) (Math.round(c.getBlue() * 255.0) & 0xff);
        buf[off + 3] = (byte) (Math.round(c.getOpacity() * 255.0) & 0xff);
    }

    private static Color readRgba(byte[] buf, int off) {
        int r = buf[off] & 0xff;
        int g = buf[off + 1] & 0xff;
        int b = buf[off + 2] & 0xff;
        int a = buf[off + 3] & 0xff;
        // Alpha returns as a fraction, for example 0x80 gives 128/255, about 0.502. Encoding that
        // color again gives 0x80 back, so the bytes stay stable across a round trip.
        return Color.rgb(r, g, b, a / 255.0);
    }

    public record EtherealThemePreset(
            Color panel, Color text, Color playSurface, Color windowBackdrop, Color accent) {}
}
