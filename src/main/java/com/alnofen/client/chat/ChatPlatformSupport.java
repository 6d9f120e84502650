/*
 * Decides from the OS name and version whether chat is offered only through the web URL: true for
 * macOS and for Windows below major version 10, and false for anything else or when the values are
 * missing or unreadable.
 */
package com.alnofen.client.chat;

import org.springframework.core.env.Environment;

public final class ChatPlatformSupport {
    public static final String WEB_CHAT_URL = "https://chat.example/";

    private ChatPlatformSupport() {
    }

    public static boolean browserOnly() {
        return browserOnly(System.getProperty("os.name"), System.getProperty("os.version"));
    }

    public static boolean browserOnly(Environment environment) {
        // Environment properties take priority over the JVM system properties.
        return browserOnly(environment.getProperty("os.name", System.getProperty("os.name")),
                environment.getProperty("os.version", System.getProperty("os.version")));
    }

    public static boolean browserOnly(String osName, String osVersion) {
        if (osName == null) {
            return false;
        }

        if (osName.startsWith("Mac") || osName.equals("Darwin")) {
            return true;
        }
        if (!osName.startsWith("Windows")) {
            return false;
        }
        if (osName.equals("Windows 7") || osName.equals("Windows 8") || osName.equals("Windows 8.1")) {
            return true;
        }
        // A version that is not dot-separated digits gives false.
        if (osVersion == null || !osVersion.matches("[0-9]+(?:\\.[0-9]+)*")) {
            return false;
        }

        try {
            // Only the major part is parsed, so "6.1" gives 6 and returns true; an overflowing
            // number gives false.
            return Integer.parseInt(osVersion.split("\\.", 2)[0]) < 10;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}
