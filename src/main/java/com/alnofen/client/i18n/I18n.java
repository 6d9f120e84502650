/*
 * Loads the message bundle once for the preferred language, or for the JVM default when none is
 * set, and formats keys from it; afterPropertiesSet must have run before any lookup. Every lookup
 * goes through getOrDefault, which returns the default for missing keys. It fills placeholders
 * with MessageFormat in the same locale that number and country formatting use.
 */
package com.alnofen.client.i18n;

import com.alnofen.client.preferences.PreferencesService;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The user's texts: the bundle i18n/messages in the language chosen in the preferences. */
@Slf4j
@Service
@RequiredArgsConstructor
public class I18n implements InitializingBean {

  private static final String BUNDLE_NAME = "i18n/messages";

  private final PreferencesService preferencesService;

  private Locale userSpecificLocale;
  private ResourceBundle resources;

  @Override
  public void afterPropertiesSet() {
    Locale language = preferencesService.getPreferences().getLocalization().getLanguage();
    userSpecificLocale = language != null ? language : Locale.getDefault();
    // The no-fallback control skips the JVM default locale when the chosen language has no bundle,
    // so the base bundle is used rather than another language's bundle.
    resources = ResourceBundle.getBundle(BUNDLE_NAME, userSpecificLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
  }

  /** The text of the key with its {0}... placeholders filled; the key itself when it is missing. */
  public String get(String key, Object... args) {
    return getOrDefault(key, key, args);
  }

  /** The text of the key with its placeholders filled, or the default when the key is missing. */
  public String getOrDefault(String defaultValue, String key, Object... args) {
    // The order is default first, key second; a null key also yields the default, without a log
    // line.
    if (key == null || !resources.containsKey(key)) {
      if (key != null) {
        log.debug("Missing i18n key '{}'", key);
      }
      return defaultValue;
    }
    String pattern = resources.getString(key);
    // Without arguments the stored text is returned untouched, so quotes and braces in it are not
    // processed by MessageFormat.
    if (args == null || args.length == 0) {
      return pattern;
    }
    return new MessageFormat(pattern, userSpecificLocale).format(args);
  }

  public Locale getUserSpecificLocale() {
    return userSpecificLocale;
  }

  public ResourceBundle getBundle() {
    return resources;
  }

  public String number(long number) {
    // A new formatter per call, so no NumberFormat instance is shared between threads; in German,
    // 1234567 becomes 1.234.567.
    return NumberFormat.getInstance(userSpecificLocale).format(number);
  }

  public String number(double number) {
    return NumberFormat.getInstance(userSpecificLocale).format(number);
  }

  /** The country's name in the user's language, or null for an unknown code. */
  public String getCountryNameLocalized(String isoCode) {
    if (isoCode == null || isoCode.isBlank()) {
      return null;
    }
    try {
      String name = Locale.of("", isoCode).getDisplayCountry(userSpecificLocale);
      // getDisplayCountry falls back to the code itself when it knows no name, so "XX" gives "XX",
      // which is turned into null.
      return name.isBlank() || name.equalsIgnoreCase(isoCode) ? null : name;
    } catch (MissingResourceException e) {
      return null;
    }
  }
}
