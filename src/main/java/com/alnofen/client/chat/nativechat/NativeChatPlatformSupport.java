/*
 * True only for an OS name starting with Windows and a dotted numeric version whose major part is
 * below 10, such as 6.1. Malformed or overflowing versions give false.
 */
package com.alnofen.client.chat.nativechat;

final class NativeChatPlatformSupport {

    static final String UNSUPPORTED_WINDOWS =
        "GAF Chat unsupported platform: WINDOWS_BEFORE_10";

    static boolean unsupportedWindows(String operatingSystemName, String version) {
        if (operatingSystemName == null || !operatingSystemName.startsWith("Windows")) {
            return false;
        }
        if (version == null || !version.matches("[0-9]+(?:\\.[0-9]+)*")) {
            return false;
        }
        try {
            return Integer.parseInt(version.split("\\.")[0]) < 10;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}
