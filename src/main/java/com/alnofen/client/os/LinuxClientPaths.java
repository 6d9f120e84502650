/*
 * Works out the four client folders from the home folder, the environment and an optional profile
 * folder. resolve touches the disk or the system properties only when its two flags ask for it,
 * while configure and current feed it the real user home, environment and property. A profile
 * override replaces the whole XDG layout: settings go in the profile folder itself, with data and
 * cache as subfolders of it. The logs folder always sits inside the settings folder.
 */
package com.alnofen.client.os;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * The client's folders on Linux, after the XDG base directory rules: settings under
 * $XDG_CONFIG_HOME/AlnoFen, data under $XDG_DATA_HOME/AlnoFen, cache under $XDG_CACHE_HOME/AlnoFen.
 * The system property {@value #PREFERENCES_DIR_PROPERTY} names another profile folder.
 */
public record LinuxClientPaths(Path preferences, Path data, Path cache, Path logs) {

  /**
   * Read by override() as the profile folder, and written by resolve when it publishes the
   * folders.
   */
  public static final String PREFERENCES_DIR_PROPERTY = "faf.preferencesDir";
  /**
   * When the folders are published, this is set to the data folder's chat subfolder.
   */
  public static final String CHAT_DATA_DIR_PROPERTY = "gaf.chatDataDir";
  private static final String APP_DIRECTORY = "AlnoFen";

  /**
   * Works out the folders.
   *
   * @param home the user's home folder
   * @param env the environment (XDG_* variables)
   * @param profileOverride the profile folder to use instead of the XDG one, or null
   * @param createDirectories whether to create the folders
   * @param setSystemProperties whether to publish them as system properties for the parts that read those
   */
  public static LinuxClientPaths resolve(Path home, Map<String, String> env, Path profileOverride,
                                         boolean createDirectories, boolean setSystemProperties) {
    // For example, with no override, home /home/u and XDG_CONFIG_HOME unset, this gives
    // /home/u/.config/AlnoFen.
    Path preferences = profileOverride != null ? profileOverride : xdg(env, "XDG_CONFIG_HOME", home.resolve(".config")).resolve(APP_DIRECTORY);
    Path data = profileOverride != null ? profileOverride.resolve("data") : xdg(env, "XDG_DATA_HOME", home.resolve(".local/share")).resolve(APP_DIRECTORY);
    Path cache = profileOverride != null ? profileOverride.resolve("cache") : xdg(env, "XDG_CACHE_HOME", home.resolve(".cache")).resolve(APP_DIRECTORY);
    // Every folder is made absolute and normalized, and logs is always the normalized settings
    // folder plus "logs".
    LinuxClientPaths paths = new LinuxClientPaths(preferences.toAbsolutePath().normalize(), data.toAbsolutePath().normalize(),
        cache.toAbsolutePath().normalize(), preferences.toAbsolutePath().normalize().resolve("logs"));
    if (createDirectories) {
      try {
        // createDirectories also makes missing parents and does not fail on a folder that already
        // exists; the first failure stops the loop and is rethrown unchecked.
        for (Path path : new Path[]{paths.preferences, paths.data, paths.cache, paths.logs}) {
          Files.createDirectories(path);
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    if (setSystemProperties) {
      System.setProperty(PREFERENCES_DIR_PROPERTY, paths.preferences.toString());
      System.setProperty(CHAT_DATA_DIR_PROPERTY, paths.data.resolve("chat").toString());
    }
    return paths;
  }

  /** Resolves the folders for this user, creates them and publishes them as system properties. */
  public static LinuxClientPaths configure() {
    return resolve(Path.of(System.getProperty("user.home")), System.getenv(), override(), true, true);
  }

  /** The folders for this user, without side effects. */
  public static LinuxClientPaths current() {
    return resolve(Path.of(System.getProperty("user.home")), System.getenv(), override(), false, false);
  }

  private static Path override() {
    String value = System.getProperty(PREFERENCES_DIR_PROPERTY);
    // A blank property counts as unset, so the XDG layout is used.
    return value == null || value.isBlank() ? null : Path.of(value);
  }

  /**
   * The variable is used only if it is set, not blank and absolute; for example,
   * XDG_DATA_HOME=data falls back to ~/.local/share.
   */
  private static Path xdg(Map<String, String> env, String variable, Path fallback) {
    String value = env.get(variable);
    // The XDG rules ignore relative paths.
    return value != null && !value.isBlank() && Path.of(value).isAbsolute() ? Path.of(value) : fallback;
  }
}
