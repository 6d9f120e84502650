/*
 * Supplies the running client's version string and strips the optional "v" prefix, so that release
 * names and the running version compare alike.
 */
package com.alnofen.client.update;

/** The client's own version, from the jar's manifest; "dev" when run from the build. */
public final class Version {

  public static final String DEVELOPMENT_VERSION = "dev";
  private static final String PREFIX = "v";

  private Version() {
  }

  public static String getCurrentVersion() {
    // The value is the Implementation-Version attribute of the jar manifest; when the classes are
    // not loaded from a jar that carries it, the result is null and the development marker is
    // used.
    String version = Version.class.getPackage().getImplementationVersion();
    return version == null ? DEVELOPMENT_VERSION : version;
  }

  public static boolean isDevelopmentMode() {
    return DEVELOPMENT_VERSION.equals(getCurrentVersion());
  }

  /** "v1.2.3" becomes "1.2.3"; other values stay as they are. */
  public static String removePrefix(String version) {
    if (version == null) {
      return null;
    }
    // Only a lowercase "v" is removed, and only once: "V1.2" stays as it is, while "vv1" becomes
    // "v1".
    return version.startsWith(PREFIX) ? version.substring(PREFIX.length()) : version;
  }
}
