/*
 * Reads the main-window and localization preferences into one Presentation. The language tag and
 * font are sanitised, colours are converted to opaque ARGB values, and the outline width is
 * clamped. Fixed defaults replace anything missing or invalid.
 */
package com.alnofen.client.chat.nativechat;

import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.WindowPrefs;

import java.util.Locale;

import javafx.scene.paint.Color;

/** Captures persisted host presentation without exposing raw preference storage. */
final class NativeChatAppearance {
  static NativeChatHostCommand.Presentation capture(Preferences preferences,
      Locale fallback) {
    WindowPrefs window = preferences.getMainWindow();
    Locale language = preferences.getLocalization().getLanguage();
    if (language == null) language = fallback;
    String tag = language.getLanguage().isEmpty() ? "en" : language.toLanguageTag();
    // Tags that are not two or three lowercase letters plus up to two subtags fall back to "en".
    // For example, "en-US" is kept.
    if (!tag.matches("[a-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,2}")) tag = "en";
    String font = window.getEtherealTextFontFamily();
    if (font == null || font.isBlank()) font = "Segoe UI, sans-serif";
    // Line breaks become spaces and the font string is cut to 256 characters.
    font = font.replace('\r', ' ').replace('\n', ' ');
    if (font.length() > 256) font = font.substring(0, 256);
    double outlineWidth = window.getEtherealTextOutlineWidth();
    if (!Double.isFinite(outlineWidth)) outlineWidth = 1.0;
    return new NativeChatHostCommand.Presentation(tag,
        argb(window.getEtherealPanelColor(), 0xFF121212L),
        argb(window.getEtherealTextColor(), 0xFFDCDCDCL),
        argb(window.getEtherealPlaySurfaceColor(), 0xFF2B2A2AL),
        argb(window.getEtherealWindowBackdropColor(), 0xFF161616L),
        argb(window.getEtherealAccentColor(), 0xFFFF0000L),
        font, window.isEtherealTextOutlineEnabled(),
        Math.max(0, Math.min(outlineWidth, 4)));
  }

  private static long argb(String value, long fallback) {
    try {
      Color color = Color.web(value);
      // Alpha is always forced to opaque and each channel is scaled to 0–255, so "#336699" gives
      // 0xFF336699. Any runtime exception from parsing returns the given fallback.
      return 0xFF000000L | Math.round(color.getRed() * 255) << 16 |
          Math.round(color.getGreen() * 255) << 8 | Math.round(color.getBlue() * 255);
    } catch (RuntimeException ignored) { return fallback; }
  }
}
